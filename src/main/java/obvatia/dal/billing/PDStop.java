package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportParamCreator;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.applicationaccess.SendReportsByEmail;
import obvatia.bl.billing.DeliverySignature;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.bl.billing.States;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.StopVO;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.ContactPersonFunction;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerExtraInfo;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.customer.CustomerRouteInfo;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteExtraInfo;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.mobile.MAATemplateHeader;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.scan.ProofOfVisitHistory;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.BlobPDHelper;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.contract.IPDContract;
import obvatia.dal.contract.IPDContractPurchaseOrder;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDDepot;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dto.delivery.DTORoute;
import obvatia.dto.delivery.DTOUndeliverableInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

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


	// ---------- load ------------

	/**
	 * loads the stops of a route control (and its virtual route controls) for the handheld terminal
	 */
	@Override
    public ArrayList loadStopInfoForHHT(RouteControl rc, boolean loadInfoPDAEU, boolean loadNavFields)
			throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtDetail = null;
		PreparedStatement stmtCP = null;
		PreparedStatement stmtCall = null;
		ResultSet rs = null;
		ResultSet rsDetail = null;
		ResultSet rsCP = null;
		ResultSet rsCall = null;
		ArrayList al = null;
		// With combined route logistics the stops of the virtual route controls are loaded
		// together with those of the given route control, all ordered by stop number.
		boolean hasCombinedRouteLogistics = systemSettingsAndModulesMgr.hasModule(ABSModules.COMBINEDROUTELOGISTICS);
		List<Long> routeControlIDList = new ArrayList<Long>();
		routeControlIDList.add(rc.getID());
		if (hasCombinedRouteLogistics) {
			routeControlIDList.addAll(pdRouteControl.getVirtualRouteControlsIDsList(rc.getID()));
		}
		
		try {
			
			
			String sqlStatement = "select S.STOP_ID, " + 
					"S.ROUTESTOP_ID, " +
					"S.STOPNUMBER, " +
					"S.ARRIVALTIME, " +
					"S.DEPARTURETIME, " +
					"S.TRAVELMINUTES, " +
					"S.VISITMINUTES, " +
					"S.ROUTELISTINSTRUCTIONS, " +
					"S.SYSTEMUSER_ID, " +
					"S.TIMESTAMP, " +
					"S.CUSTOMER_LINK_ID, " +
					"CUST.CUSTOMERNUMBER, " +
					"CUST.NAME, " +
					"CUST.VISITADDRESS_ID, " +
					"ADDR.STREET, " +
					"ADDR.STREET2, " +
					"ADDR.CITY, " +
					"ADDR.STATE, " +
					"ADDR.ZIPCODE, " +
					"CP.CONTACTPERSON_ID, " +
					"CP.NAME, " +
					"CP.PHONE, " +
					"CP.MOBILEPHONE, " +
					"CUST.SIGNATUREREQUIRED, " +
					"CUST.LOCKERMANAGEMENT , " +
					"RS.ROUTELISTINSTRUCTIONS, " +
					"S.STATUS, " +
					"  " +
					"CR.CUSTOMERRANKING_ID, " +
					"CR.RANKING , " +
					"S.DELIVERYPOINT_ID , " +
					"CRI.ROUTEDESCRIPTION , " +
					"S.REASONCODE_ID  , " +
					"CUST.SUPPRESSPRINTDELNOTE, " +
					"DP.DELIVERYADDRESS_ID, " +
					"ADRD.STREET, " +
					"ADRD.STREET2, " +
					"ADRD.CITY, " +
					"ADRD.STATE, " +
					"ADRD.ZIPCODE, " +
					" " +
					"CC.CODE , " +
					" " +
					"case " +
					"\t\twhen S.STOPTYPE is not null then    " +
					"\tS.STOPTYPE   " +
					"\twhen S.ROUTESTOP_ID is not null then    " +
					"\tRS.STOPTYPE  " +
					"\telse    " +
					"\t4 " +
					"\tend,  cust.phoneno, cust.routeassistantonsitesoilscan, cust.chargeresidualvalue " + 
					(loadNavFields ? 
					", rtrim(substr(extract_housenr(ADDR.address_id,CC.code),1,30)),  " +
					" rtrim(substr(extract_housenr(ADDR.address_id,CC.code),31,5)) || " +
					" rtrim(substr(extract_housenr(ADDR.address_id,CC.code),36,6)), " +
					" rtrim(substr(extract_housenr(ADRD.address_id,CC.code),1,30)),  " +
					" rtrim(substr(extract_housenr(ADRD.address_id,CC.code),31,5)) || " +
					" rtrim(substr(extract_housenr(ADRD.address_id,CC.code),36,6))"
					: "")
					+ " , CUST.states_id, CUST.chargelosscharge, CUST.paymentmethod,   CP2.CONTACTPERSON_ID, CP2.NAME, CP2.PHONE, CP2.MOBILEPHONE, CBI.FULLPAYMENTONDELIVERY, CBI.GENERATEPAYMENT, CEI.RAATEMPLATEHEADER_ID\n" +
					"  from STOP S\n" + 
					"  left outer join CONTACTPERSON CP2\n" + 
					"\t \t\ton S.CONTACTPERSON_ID = CP2.CONTACTPERSON_ID\n" + 
					"  left outer join (ROUTESTOP RS \n" + 
					"    left outer join CONTACTPERSON CP  \n" + 
					"         on (RS.CONTACTPERSON_ID = CP.CONTACTPERSON_ID) )\n" + 
					"    on S.ROUTESTOP_ID = RS.ROUTESTOP_ID \n" + 
					"  left outer join(DELIVERYPOINT DP\n" + 
					"  left outer join ADDRESS ADRD\n" + 
					"    on DP.DELIVERYADDRESS_ID = ADRD.ADDRESS_ID) on DP.DELIVERYPOINT_ID = S.DELIVERYPOINT_ID, CUSTOMER CUST\n" + 
					"  left outer join customerrouteinfo cri\n" + 
					"    on cri.customer_id = cust.customer_id\n" + 
					"  left outer join customerranking cr\n" + 
					"    on cr.customerranking_id = cust.customerranking_id\n" + 
					"  left outer join customerextrainfo cei\n" + 
					"    on cei.customer_id = cust.customer_id\n" + 
					"\t left outer join(CUSTOMERBILLINGINFO CBI\n" + 
					"  left outer join CUSTOMER C1\n" + 
					"    on C1.CUSTOMER_ID = CBI.PAYBYCUSTOMER_LINK_ID) on CBI.CUSTOMER_ID = CUST.DEBTOR_ID, ADDRESS ADDR,\n" + 
					" COUNTRY CC\n" + 
					" where " + prepareConditionsForSqlInSplitted("S.ROUTECONTROL_ID", routeControlIDList, routeControlIDList.size()) + 
					"   and S.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID\n" + 
					"   and CUST.VISITADDRESS_ID = ADDR.ADDRESS_ID\n" + 
					"   and S.STATUS != ?\n" + 
					"   and S.STATUS != ?\n" + 
					"   and CUST.CUSTOMERTYPE != ?\n" + 
					"   AND CC.COUNTRY_ID = CUST.COUNTRY_ID\n" + 
					" order by S.STOPNUMBER\n";
			

			stmt = con.prepareStatement(sqlStatement);
			// stop statuses and customer type that are excluded
			stmt.setLong(1, 1L);
			stmt.setLong(2, 2L);
			stmt.setInt(3, 3);

			if(loadInfoPDAEU) {
				stmtDetail = con.prepareStatement("select  CST.CUSTOMERSURVEYTYPE_ID  " +
														"from CUSTOMERSURVEYTYPE CST , surveyType " +
														"where  CST.CUSTOMER_ID = ? " +
														"and   CST.NEXTSURVEYDATE <= ? " +
														"and surveyType.surveyType_id = CST.surveyType_id " +
														"and    surveyType.EXPORTTOROUTEASSISTANT = 'Y' ");
				stmtCP = con.prepareStatement(" SELECT CP.CONTACTPERSON_ID, CP.CONTACTPERSONNUMBER, CP.NAME, CP.PHONE, CP.MOBILEPHONE, \n" + 
					"       CPF.CONTACTPERSONFUNCTION_ID\n" + 
					"       FROM CONTACTPERSON CP , CONTACTPERSONFUNCTION CPF WHERE\n" + 
					"       CP.CONTACTPERSONFUNCTION_ID = CPF.CONTACTPERSONFUNCTION_ID \n" + 
					"       AND CP.ACTIVE = 'Y' \n" +
					"       AND CP.CUSTOMER_ID  = ?");

				stmtCall = con.prepareStatement(" SELECT C.CALLNUMBER, C.FOLLOWUPNOTES, C.NEWDATE, C.STATUS, C.CONTACTNOTES , C.CONTACTPERSON_ID,\n" +
					" C.CONTACTCATEGORY_ID , CC.CODE, CP.CONTACTPERSONNUMBER \n" +
					" FROM CONTACT C left outer join contactperson cp on (cp.contactperson_id = c.contactperson_id )\n" + 
					"     , CONTACTCATEGORY CC  WHERE \n" +
					"     C.CONTACTCATEGORY_ID = CC.CONTACTCATEGORY_ID AND \n" +
					"     C.CUSTOMER_LINK_ID  = ? AND \n" +
					"       C.STATUS <> 6 AND C.SHOWONROUTELIST = ? and C.NEWDATE <= ? ");
			}
			

			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint for the list; the list still grows with every
			// row read.
			al = new ArrayList(rs.getFetchSize());
			Stop stop;
			long id, idDP, idReason, idDelAddress, idRanking;
			String zipCode;

			while (rs.next()) {
				stop = new Stop(rs.getLong(1));
				id = rs.getLong(2);
				if (rs.wasNull()) {
					stop.setRouteStop(null);
				} else {
					stop.setRouteStop(new RouteStop(id));
				}
				stop.setStopNumber(rs.getInt(3));
				stop.setArrivalTime(rs.getTime(4));
				stop.setDepartureTime(rs.getTime(5));
				stop.setTravelMinutes(rs.getInt(6));
				stop.setVisitMinutes(rs.getInt(7));
				stop.setRouteListInstructions(getStrFromReader(rs.getCharacterStream(8)));
				stop.setSystemUserID(rs.getLong(9));
				stop.setTimestamp(rs.getTimestamp(10));
				stop.setCustomer(new Customer(rs.getLong(11)));
				stop.getCustomer().setNumber(rs.getLong(12));
				stop.getCustomer().setName(rs.getString(13));
				// Column 41 is the stop type: the stop's own type if set, else the route stop's
				// type, else 4 when the stop has no route stop.
				stop.setStopType(rs.getInt(41));

				idDP = rs.getLong(30);
				if (rs.wasNull()) {
					stop.setDeliveryPoint(null);
				} else {
					stop.setDeliveryPoint(new DeliveryPoint(idDP));
				}
				// When the delivery point has no delivery address (or the stop has no delivery
				// point), the customer's visit address is filled instead; exactly one of the two
				// addresses is populated per stop.
				idDelAddress = rs.getLong(34);
				if (rs.wasNull()) {
					// delivery address is visit address
					stop.getCustomer().setVisitAddress(new Address(rs.getLong(14)));
					stop.getCustomer().getVisitAddress().setStreet(rs.getString(15));
					stop.getCustomer().getVisitAddress().setStreet2(rs.getString(16));
					stop.getCustomer().getVisitAddress().setCity(rs.getString(17));
					stop.getCustomer().getVisitAddress().setState(rs.getString(18));
					zipCode = rs.getString(19);
					// A null zip code becomes an empty string so the handheld never receives null
					// here.
					if(rs.wasNull()){
						stop.getCustomer().getVisitAddress().setZipCode("");
					}
					else{
						stop.getCustomer().getVisitAddress().setZipCode(zipCode);
					}
					// Columns 45 and 46 exist only when loadNavFields is set; they hold the street
					// and the house number plus suffix cut from extract_housenr of the visit
					// address (characters 1-30, then 31-35 joined with 36-41).
					if (loadNavFields) {
						stop.setStreetNav(rs.getString(45));
						stop.setHouseNav(rs.getString(46));
					}
				} else {
					// delivery address is deliverypoint address
					stop.getDeliveryPoint().setDeliveryAddress(new Address(idDelAddress));
					stop.getDeliveryPoint().getDeliveryAddress().setStreet(rs.getString(35));
					stop.getDeliveryPoint().getDeliveryAddress().setStreet2(rs.getString(36));
					stop.getDeliveryPoint().getDeliveryAddress().setCity(rs.getString(37));
					stop.getDeliveryPoint().getDeliveryAddress().setState(rs.getString(38));
					zipCode = rs.getString(39);
					if(rs.wasNull()){
						stop.getDeliveryPoint().getDeliveryAddress().setZipCode("");
					}
					else{
						stop.getDeliveryPoint().getDeliveryAddress().setZipCode(zipCode);
					}
					// Columns 47 and 48 are the same navigation split for the delivery point
					// address; without loadNavFields column 48 is the stop-level contact person id
					// instead, so this read must stay inside the check.
					if (loadNavFields) {
						stop.setStreetNav(rs.getString(47));
						stop.setHouseNav(rs.getString(48));
					}
				}
				// The stop-level contact person columns follow the fixed columns, so they start at
				// 48 without navigation fields and at 52 with them; a stop-level contact person
				// takes precedence over the route stop's one.
				id = (loadNavFields ? rs.getLong(52) : rs.getLong(48));
				if (!rs.wasNull()) {// contact person is on stop level
					stop.setContactPerson(new ContactPerson(id));
					stop.getContactPerson().setName((loadNavFields ? rs.getString(53) : rs.getString(49)));
					stop.getContactPerson().setPhone((loadNavFields ? rs.getString(54) : rs.getString(50)));
					stop.getContactPerson().setMobilePhone((loadNavFields ? rs.getString(55) : rs.getString(51)));

				} else {
					id = rs.getLong(20);
					if (!rs.wasNull()) {// contact person is on routeStop level
						stop.setContactPerson(new ContactPerson(id));
						stop.getContactPerson().setName(rs.getString(21));
						stop.getContactPerson().setPhone(rs.getString(22));
						stop.getContactPerson().setMobilePhone(rs.getString(23));
					}
				}
				if(loadInfoPDAEU){
					stmtDetail.setLong(1, stop.getCustomer().getID());
					// Only surveys due on or before the driving date mark the stop as having a
					// satisfaction survey; any one match is enough.
					stmtDetail.setDate(2, rc.getDrivingDate());

					// The detail statements are reused for every stop, so the previous result set
					// is closed before each re-execution to avoid leaving cursors open.
					if (rsDetail != null) {
						rsDetail.close();
					}
					rsDetail = stmtDetail.executeQuery();
					if (rsDetail.next()) {
						stop.setSatisfacSurvey(true);
					} else {
						stop.setSatisfacSurvey(false);
					}
					
					stmtCP.setLong(1, stop.getCustomer().getID());
					
					if (rsCP != null) {
						rsCP.close();
					}
					rsCP = stmtCP.executeQuery();
					
					ArrayList<ContactPerson> cpList = new ArrayList<ContactPerson>();
					while (rsCP.next()) {
						ContactPerson cp = new ContactPerson(rsCP.getLong(1));
						cp.setContactPersonNumber(rsCP.getInt(2));
						cp.setName(rsCP.getString(3));
						cp.setPhone(rsCP.getString(4));
						cp.setMobilePhone(rsCP.getString(5));
						cp.setContactPersonFunction(new ContactPersonFunction(rsCP.getLong(6)));
						genericLoadInfo(cp.getContactPersonFunction());
						cpList.add(cp);
					}
					stop.setContactPersons(cpList);
					
					stmtCall.setLong(1, stop.getCustomer().getID());
					stmtCall.setString(2, "Y");
					// Calls are limited to those marked for the route list and due on or before
					// the driving date; status 6 is excluded in the query.
					stmtCall.setDate(3, rc.getDrivingDate());
					
					if (rsCall != null) {
						rsCall.close();
					}
					rsCall = stmtCall.executeQuery();
					
					ArrayList<Contact> callList = new ArrayList<Contact>();
					while(rsCall.next()){
						Contact call = new Contact();
						call.setCallNumber(rsCall.getLong(1));
						call.setFollowUpNotes(rsCall.getString(2));
						call.setNewDate(rsCall.getTimestamp(3));
						call.setStatus(rsCall.getInt(4));
						call.setContactNotes(rsCall.getString(5));

						long cpID = rsCall.getLong(6);
						if (!rsCall.wasNull()) {
							call.setContactPerson(new ContactPerson(cpID));
							call.getContactPerson().setContactPersonNumber(rsCall.getInt(9));
						} else {
							call.setContactPerson(null);
						}

						long ccID = rsCall.getLong(7);
						if (!rsCall.wasNull()) {
							call.setContactCategory(new ContactCategory(ccID));
							call.getContactCategory().setCode(rsCall.getString(8));
						} else {
							call.setContactCategory(null);
						}
						
						callList.add(call);
					}
					stop.setCalls(callList);
					// The customer ranking is only filled when the PDA info is loaded; otherwise
					// columns 28 and 29 are ignored.
					idRanking = rs.getLong(28);
					if(!rs.wasNull()) {
						stop.getCustomer().setCustomerRanking(new CustomerRanking(idRanking));
						stop.getCustomer().getCustomerRanking().setRanking(rs.getString(29));
					}
						
				}
				
				stop.getCustomer().setSignatureRequired("Y".equals(rs.getString(24)));
				stop.getCustomer().setLockerManagement("Y".equals(rs.getString(25)));
				stop.setStatus(rs.getInt(27));
				// The route info gets id -1 because only its description is loaded, not a stored
				// record.
				stop.getCustomer().setCustomerRouteInfo(new CustomerRouteInfo(-1L));
				stop.getCustomer().getCustomerRouteInfo().setRouteDescription(rs.getString(31));
				idReason = rs.getLong(32);
				if(!rs.wasNull()) {
					stop.setReasonCode(new ReasonCode(idReason));
				} else {
					stop.setReasonCode(null);
				}
				stop.getCustomer().setSuppressPrintDelNote("Y".equals(rs.getString(33)));
				// The country carries only its code, with id -1, taken from the country joined on
				// the customer.
				stop.getCustomer().setCountry(new Country(-1L, rs.getString(40), ""));
				stop.getCustomer().setPhoneNo(rs.getString(42));
				stop.getCustomer().setRouteAssistantOnSiteSoilScan("Y".equals(rs.getString(43)));
				stop.getCustomer().setCustomerBillingInfo(new CustomerBillingInfo());
				stop.getCustomer().setChargeResidualValue("Y".equals(rs.getString(44)));
				// the column positions after the fixed columns shift by the four navigation columns
				if (loadNavFields) {
					stop.getCustomer().setStates( new States(rs.getLong(49)));
					stop.getCustomer().setChargeLossCharge("Y".equals(rs.getString(50)));
					stop.getCustomer().setPaymentMethod(rs.getInt(51));
					stop.getCustomer().getCustomerBillingInfo().setFullPaymentOnDelivery("Y".equals(rs.getString(56)));
					stop.getCustomer().getCustomerBillingInfo().setGeneratePayment(rs.getInt(57));
					// The template header id is read only when the module is active; a null column
					// gives header id 0 since getLong returns 0 for null.
					if (systemSettingsAndModulesMgr.hasModule(ABSModules.MOBILEAPPACCESSTEMPLATE)) {
						stop.getCustomer().setCustomerExtraInfo(new CustomerExtraInfo(stop.getCustomer().getID()));
						stop.getCustomer().getCustomerExtraInfo().setMobileTemplateHeader(new MAATemplateHeader(rs.getLong(58)));
					}
				} else {
					stop.getCustomer().setStates( new States(rs.getLong(45)));
					stop.getCustomer().setChargeLossCharge("Y".equals(rs.getString(46)));
					stop.getCustomer().setPaymentMethod(rs.getInt(47));
					stop.getCustomer().getCustomerBillingInfo().setFullPaymentOnDelivery("Y".equals(rs.getString(52)));
					stop.getCustomer().getCustomerBillingInfo().setGeneratePayment(rs.getInt(53));
					if (systemSettingsAndModulesMgr.hasModule(ABSModules.MOBILEAPPACCESSTEMPLATE)) {
						stop.getCustomer().setCustomerExtraInfo(new CustomerExtraInfo(stop.getCustomer().getID()));
						stop.getCustomer().getCustomerExtraInfo().setMobileTemplateHeader(new MAATemplateHeader(rs.getLong(54)));
					}
				}

				stop.setRouteControl(rc);
				al.add(stop);

			}
		} catch (Exception e) {
			// Exceptions are passed to the server handler; if it does not rethrow, the list built
			// so far, or null when the failure came before the query ran, is returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Every statement and result set is closed here, including the detail ones that stay
			// null when loadInfoPDAEU is false.
			DbUtils.close(rs, stmt);
			DbUtils.close(rsDetail, stmtDetail);
			DbUtils.close(rsCP, stmtCP);
			DbUtils.close(rsCall, stmtCall);
		}

		return al;
	}

	
	@Override
    public ArrayList<Stop> getCollection(SelectionCriteria sc)
			throws ServerArchipelException {
		// Defaults to full information, no delivered-for route control (-1) and not restricted to
		// stops still to be delivered.
		return getCollection(sc, false, -1L, false);
	}

	@Override
    public ArrayList getCollection(SelectionCriteria sc, boolean minimalInfo, long deliveredForRcID, boolean isToBeDeliveredStop)
			throws ServerArchipelException {
		// Delegates with the last flag set to false.
		return getCollection(sc, minimalInfo, deliveredForRcID, isToBeDeliveredStop, false);
	}


	@Override
	public ArrayList getCollection(SelectionCriteria sc, boolean minimalInfo, long deliveredForRcID, boolean isToBeDeliveredStop,
			boolean isSettlementActive) throws ServerArchipelException {
		ABSResourceBundle resDeliveryScheme = ABSResourceBundle.getBundle("DeliveryScheme_Res");
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		
		// parameters for SQL query
		Date drivingDate = null;
		long yearNo = 0L;
		long weekNo = 0L;
		long dayNo = 0L;
		long pnStatusID = -1L;
		long woStatusID = -1L;
		long inStatusID = -1L;
		// A deliveredForRcID of -1 or lower turns off the visit filter, the non-business-day
		// column and the driving-date lookup. Otherwise the stop list is split into stops to be
		// delivered and stops not to be delivered on that route control's driving date.
		boolean filterToBeDelivered = deliveredForRcID > -1 && isToBeDeliveredStop;
		boolean filterNotToBeDelivered = deliveredForRcID > -1 && !isToBeDeliveredStop;		
		boolean settlementActive = systemSettingsAndModulesMgr.getBooleanSettingValue("SETTLEMENTACTIVE");
		
        boolean hasKNT = systemSettingsAndModulesMgr.hasModule(ABSModules.KNT);
        boolean hasLOADOPTIMIZER = systemSettingsAndModulesMgr.hasModule(ABSModules.LOADOPTIMIZER);
        boolean hasROUTESORTING = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTESORTING);
        int ssRouteCodeCheck = systemSettingsAndModulesMgr.getIntSettingValue("ROUTECODECHECK");
        // container recording active
        boolean ssContainerRecordingActive = systemSettingsAndModulesMgr.getBooleanSettingValue("CONTAINERRECORDINGACTIVE");
        // GPS locations in route assistant
        boolean hasVisitLocation =
        systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTANDROID)
        &&
        systemSettingsAndModulesMgr.getIntSettingValue("CAPTUREGPSLOCATION") == 2;
     
        boolean hasBagTag = hasBagTag();

		long deliveryPointID = -1L;
		boolean showVirtualStops = false;
		boolean onlyMyStops = false;
		boolean loadInfoForMaps = false;
		long routeControlID = -1L;
		
		// Some criteria are taken out of sc before getSQLWhere builds the generic WHERE clause,
		// because they are handled by custom SQL or only act as flags. The routeControl condition
		// is kept unless it is replaced below.
		if (sc != null) {
			SelectionCriteria.ConditionObject co = sc.getConditionForField("deliverypointid");
			
			if (co != null) {
				deliveryPointID = ((Long) co.value).longValue();
				
				sc.removeCondition(co);
			}
			
			co = sc.getConditionForField("routeControl");

			if (co != null) {
				routeControlID = ((Long) co.value).longValue();
			}
			
			co = sc.getConditionForField("showVirtualStops");

			if (co != null) {
				showVirtualStops = (Boolean) co.value;
				sc.removeCondition(co);
				
				co = sc.getConditionForField("onlyMyStops");
				onlyMyStops = co != null && (Boolean) co.value;
				// Called even when co is null, which happens when onlyMyStops is absent.
				sc.removeCondition(co);
				
				// Virtual stops across all users widen the route control filter to the set of
				// route controls returned for virtual or main routes.
				if (showVirtualStops && !onlyMyStops) {
					co = sc.getConditionForField("routeControl");
					
					if (co != null) {
						sc.removeCondition(co);						
						sc.addCondition("routeControl", 17, new ArrayList(pdRouteControl.getRouteControlsForVirtualOrMainRoute(routeControlID)), 9); 
					}
				}
			}
			
			co = sc.getConditionForField("CollectionForMaps");
			if (co != null) {
				loadInfoForMaps = (Boolean) co.value;
				sc.removeCondition(co);
			}
			
		}
		
		try {			
			boolean showOnlyInternallyProcessedByCurrentBU = false;
			
			SelectionCriteria.ConditionObject co = sc != null ? sc.getConditionForField("InternallyProcessedByCurrentBu") : null;			
			if (co != null) {				
				showOnlyInternallyProcessedByCurrentBU = (Boolean) co.value;				
				sc.removeCondition(co);
			}
			
			int deleteNotVisitedStops = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "DELETENOTVISITEDSTOPS");
			
			if (deliveredForRcID > -1) {
				SelectionCriteria mySc = new SelectionCriteria();				
				mySc.addCondition("ROUTECONTROL_ID", 1, Long.valueOf(deliveredForRcID), 9);

				// Get driving date from RouteControl
				
				String sqlStatement = 
						  " SELECT DRIVINGDATE "
						+ "   FROM ROUTECONTROL RC "
						+ "  WHERE RC.ROUTECONTROL_ID = ? ";
				 
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong (1, deliveredForRcID);
				
				rs = stmt.executeQuery();
				
				// A missing route control is reported as NO_DATA_FOUND, because the visit filter
				// cannot be evaluated without a driving date.
				if (rs.next()) {
					drivingDate = rs.getDate(1);
					dayNo = ABSDateUtils.getABSDayOfWeek(drivingDate);
					weekNo = ABSDateUtils.getWeekNumber(drivingDate);
					yearNo = ABSDateUtils.getYearNumber(drivingDate);
				} else {
					throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
				}
				
				DbUtils.close(rs, stmt);				
				
				// Status ids are resolved by type and code here, then bound later into the "not in
				// status" checks of the visit filter.
				pnStatusID = appServerCache.getStatusID("PN", "40", getSession().getLocale());
				woStatusID = appServerCache.getStatusID("WO", "40", getSession().getLocale());
				inStatusID = appServerCache.getStatusID("IN", "3", getSession().getLocale());
			}

			// SQL statement to get the collection
			
			String sqlStatement = null;
			
			if (minimalInfo) {
				sqlStatement = 
						  "SELECT  A.STOP_ID, " 
						+ "A.STOPNUMBER, " 
						+ "B.CUSTOMERNUMBER, "
						+ "B.NAME ";
			} else {
				sqlStatement = 
						  "SELECT  A.STOP_ID, " 
						+ "A.ROUTECONTROL_ID, " 
						+ "A.ROUTESTOP_ID, " 
						+ "A.CUSTOMER_LINK_ID, " 
						+ "A.STOPNUMBER, "
						+ "A.ARRIVALTIME, " 
						+ "A.DEPARTURETIME, " 
						+ "A.TRAVELMINUTES, " 
						+ "A.VISITMINUTES, " 
						+ "A.ROUTELISTINSTRUCTIONS,"
						+ "A.SYSTEMUSER_ID, "
						+ "A.TIMESTAMP, "
						+ "B.CUSTOMERNUMBER, "  
						+ "B.NAME, "
						+ "B.DATEINACTIVE, " 
						+ "B.routeassistantonsitesoilscan, "  
						+ "CEI.RAONSITEDELIVERYSCAN, "
						+ "B.visitaddress_id, "
						+ "C.STREET, " 
						+ "C.CITY, " 
						+ "C.ZIPCODE, " 
						+ "C.COUNTY, "
						+ "C.STREET2, "
						+ "A.MOVEDTOSTOP_ID, "  
	        			+ "A.STATUS, "													        			
	        			+ "A.CHARGEDELIVERYFEE, "
						+ "RS.DATEACTIVE, " 
						+ "RS.DATEINACTIVE, "
						+ "RS.ROUTE_ID, " 
						+ "R.ROUTENUMBER, "
						+ "R.DESCRIPTION, "
						+ "A.DELIVERYPOINT_ID, " 
						+ " DP.CODE ,DP.DESCRIPTION, "
						+ "D.ADDRESS_ID,"
						+ "D.STREET, " 
						+ "D.CITY, " 
						+ "D.ZIPCODE, " 
						+ "D.COUNTY, " 
						+ "D.STREET2 , "
						+ "A.REASONCODE_ID , "
						+ "RC.CODE , "
						+ "B.COMMUNICATIONMETHOD_ID, "
						+ "CM.CODE, "
						+ "A.CONTAINERNO, "
						+ "A.SOILCOUNTSTARTDATE, "
						+ "A.INSCANSTARTDATE, "
						+ "CR.RANKING, "
						+ "A.SERVICES "
						+ (hasBagTag	? ", A.UNLOADINGSTATUS, A.SORTINGSTATUS, "
						+ "(SELECT COUNT(*) FROM BAGTAG BT, PACKINGNOTE PN WHERE BT.PACKINGNOTE_ID = PN.PACKINGNOTE_ID "
						+ "AND PN.STOP_ID = A.STOP_ID  AND BT.EXTRABAG = 'N' AND BT.PRIMARYID LIKE '%00' ), "
						+ "(SELECT COUNT(*) FROM BAGTAG BT, PACKINGNOTE PN WHERE BT.PACKINGNOTE_ID = PN.PACKINGNOTE_ID AND PN.STOP_ID = A.STOP_ID "
						+ "AND PN.STATUS_ID = (SELECT STATUS_ID FROM STATUS WHERE STATUSTYPE = 'PN' AND CODE = '30') "
						+ "AND BT.EXTRABAG = 'N' ), (SELECT COUNT(*) FROM BAGTAG BT WHERE BT.PICKUPSTOP_ID = A.STOP_ID), "
						+ "(SELECT COUNT(*) FROM BAGTAG BT WHERE BT.PICKUPSTOP_ID = A.STOP_ID AND BT.STATUS = 1), "
						+ "(SELECT COUNT(*) FROM BAGTAG BT WHERE BT.STOP_ID = A.STOP_ID), "
						+ "(SELECT COUNT(*) FROM BAGTAG BT WHERE BT.STOP_ID = A.STOP_ID AND BT.STATUS = 1)" : "")
						+ ", NVL(A.STOPTYPE, RS.STOPTYPE), A.SCRUTINYSTATUS, A.CONTACTPERSON_ID, " 
						+ "CP.CONTACTPERSONNUMBER, CP.NAME, "
		        		+ "(select count(1) from packingnote pn where pn.stop_id = A.stop_id), "
		        		+ "B.SEARCHNAME";

			}

				// Controlled by the isSettlementActive parameter, not the SETTLEMENTACTIVE setting
				// read above. The row-reading code uses the same parameter to stay aligned.
				if (isSettlementActive) {
					sqlStatement = sqlStatement.concat(
							  ", (SELECT COUNT(*) "
							+ "          FROM INVOICEHEADER IH "
							+ "         WHERE IH.ROUTECONTROL_ID = A.ROUTECONTROL_ID "
							+ "           AND IH.DELTOCUSTOMER_LINK_ID = A.CUSTOMER_LINK_ID) ");
				}
			
			if (deliveredForRcID > -1) {
				sqlStatement = sqlStatement.concat(
						   ", CASE WHEN EXISTS( "
						+ "    SELECT 1 FROM NONBUSINESSDAY NBD WHERE NBD.NONBUSINESSDAY = ? AND NBD.CUSTOMER_ID = A.CUSTOMER_LINK_ID AND NBD.CLOSESTATUS <> ? "
						+ " ) THEN 'Y' ELSE 'N' END ");
			}

			if (hasKNT) {
				sqlStatement = sqlStatement.concat(", A.EMAILSTATUSCNTUSAGERPT ");
				
				if (ssContainerRecordingActive) {
					sqlStatement = sqlStatement.concat(", "
							+ "(select count(PNC.PACKINGNOTECONTAINER_ID)\r\n" + 
							"     from PACKINGNOTECONTAINER PNC, PACKINGNOTE PN\r\n" + 
							"    where PN.STOP_ID = A.STOP_ID\r\n" + 
							"      and PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID\r\n" + 
							"      and PNC.CONTAINER_ID is not null" + 
							"\t\t\t and PN.STATUS_ID <> ?)");
				}
			}
			
			if (hasROUTESORTING && ssRouteCodeCheck == 2) {
				sqlStatement = sqlStatement.concat(", "
						+ "GETROUTESTOPCODE((select max(RS.ROUTESTOP_ID) "
						+ "                     from ROUTESTOP RS " 
                        + "                left join STOP S on S.ROUTESTOP_ID = RS.ROUTESTOP_ID and S.STOP_ID = A.STOP_ID "  
                        + "                    where RS.CUSTOMER_ID = B.CUSTOMER_ID "  
                        + "                      and RS.DATEACTIVE <= ? and ? < RS.DATEINACTIVE)) as ROUTESTOPCODE");
			}
			
			sqlStatement = sqlStatement.concat(
				  "       , COALESCE(dp.gpslatitude, d.latitude, c.latitude) "
	            + "        , COALESCE(dp.gpslongitude, d.longitude, c.longitude) ");

			if (hasVisitLocation) {
				sqlStatement = sqlStatement.concat(", DP.GPSLATITUDE, DP.GPSLONGITUDE ");				
			}
			
			if (showVirtualStops) {
				sqlStatement = sqlStatement.concat(", RC.DRIVINGDATE, RCEI.MAINROUTECONTROL_ID, P.PLANT_ID, P.CODE, REI.ROUTE_ID, REI.MAINROUTE_ID, REI.MAINROUTESTARTDATE, R1.ROUTENUMBER, " 
					   + "   (case when exists "
					   + "          (select 1 "
					   + "             from ROUTECONTROLEXTRAINFO RCEI " 
					   + "            where RCEI.MAINROUTECONTROL_ID = A.ROUTECONTROL_ID) then 'Y' "
					   + "         else " 
					   + "          case when exists (select 1 " 
					   + "                    			from ROUTEEXTRAINFO REI "
	        			   + "     						 where REI.MAINROUTE_ID = RC.ROUTE_ID and REI.MAINROUTESTARTDATE < RC.DRIVINGDATE) then 'Y' else 'N' "
					   + "          end " 
					   + "    end) as MAINROUTE ");
			}

			if (hasKNT && hasLOADOPTIMIZER) {
				sqlStatement = sqlStatement.concat(getSQLNumberOfNotProcessedPackingNotes());
			}
			// STOP, CUSTOMER, COMMUNICATIONMETHOD and ADDRESS are joined as a comma list with
			// conditions in the WHERE clause, so stops missing any of these rows are left out.
			// Everything else is outer-joined.
			sqlStatement = sqlStatement.concat(
				  "FROM STOP A "
				+ (showVirtualStops	 
				? " join ROUTECONTROL RC\r\n" + 
				  "   on A.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" + 
				  "  join ROUTE R1\r\n" + 
				  "    on R1.ROUTE_ID = RC.ROUTE_ID\r\n" + 
				  " join PLANT P\r\n" + 
				  "   on RC.PLANT_ID = P.PLANT_ID\r\n" + 
				  " left outer join ROUTECONTROLEXTRAINFO RCEI\r\n" + 
				  "   on RCEI.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" 
				+ "\tleft outer join ROUTEEXTRAINFO REI \t"
				+ "\ton REI.ROUTE_ID = RC.ROUTE_ID "
				: "")
				+ " " + " left outer join  "
				+ "     ( ROUTESTOP RS join route r on rs.route_id = r.route_id ) "
				+ " on A.ROUTESTOP_ID = RS.ROUTESTOP_ID "
				+ " left outer join (DELIVERYPOINT DP left outer join ADDRESS D on DP.DELIVERYADDRESS_ID = D.ADDRESS_ID) "
				+ " on A.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID "
				+ " left outer join CONTACTPERSON CP on A.CONTACTPERSON_ID = CP.CONTACTPERSON_ID " 
				+ "  left outer join reasoncode RC on rc.reasoncode_id = a.reasoncode_id  "
				+ " , CUSTOMER B\r\n" + 
				"  left outer join CUSTOMERRANKING CR "
				+ "    on B.CUSTOMERRANKING_ID = CR.CUSTOMERRANKING_ID  "
				+ " left outer join CUSTOMEREXTRAINFO CEI "
				+ "    on CEI.CUSTOMER_ID = B.CUSTOMER_ID, " 
				+ " COMMUNICATIONMETHOD CM , "
				+ "ADDRESS C "
				+ "WHERE A.CUSTOMER_LINK_ID = B.CUSTOMER_ID AND B.visitaddress_id  = C.ADDRESS_ID  AND B.COMMUNICATIONMETHOD_ID = CM.COMMUNICATIONMETHOD_ID ");
			
			// A stop counts as not to be visited if the customer has a non-business day on the
			// driving date. It also counts if it is a route-stop based stop with no open packing
			// notes, work orders, invoices (when settlement is on) or straight even returns, and
			// the customer has no active delivery lines, no wearer inventory due that day, and no
			// soil-counted product list.
			String sqlStatementNotToBeVisitedStops =
					  "(     "
					+ " EXISTS(SELECT 1 FROM NONBUSINESSDAY NBD WHERE NBD.NONBUSINESSDAY = ? AND NBD.CUSTOMER_ID = A.CUSTOMER_LINK_ID AND NBD.CLOSESTATUS <> ?) "
					+ ") "
					+ "OR("
					+ "     ("
					+ "       A.ROUTESTOP_ID IS NOT NULL "
					+ "    ) "
					+ "     AND("
					+ "       NOT EXISTS( SELECT 1 "
					+ "                    FROM PACKINGNOTE PN "
					+ "                    WHERE PN.STOP_ID = A.STOP_ID "
					+ "                      AND PN.STATUS_ID <> ?)"
					+ "     AND("
					+ "       NOT EXISTS( SELECT 1 "
					+ "                    FROM WORKORDER WO "
					+ "                   WHERE WO.STOP_ID = A.STOP_ID "
					+ "                     AND WO.STATUS_ID <> ?)"
					+ "           )"
					+ "     ) "
					;
			
			if (settlementActive) {
				sqlStatementNotToBeVisitedStops = sqlStatementNotToBeVisitedStops.concat(
					   "    AND("
					+ "       NOT EXISTS( SELECT 1 "
					+ "                    FROM INVOICEHEADER IH "
					+ "                   WHERE IH.STOP_ID = A.STOP_ID "
					+ "                     AND IH.STATUS_ID <> ?)"
					+ "     ) ");
			}
			
			sqlStatementNotToBeVisitedStops = sqlStatementNotToBeVisitedStops.concat(
				   "    AND("
				+ "          NOT EXISTS( SELECT 1 FROM STRAIGHTEVENRETURN SER WHERE SER.STOP_ID = A.STOP_ID)"
				+ "     ) "
				+ " "
				);

			// DELETENOTVISITEDSTOPS 3 switches to the season-aware delivery line check, which uses
			// the route stop's delivery point. Every other value uses the temporary-stop exception
			// check with the stop's own delivery point.
			if (deleteNotVisitedStops != 3) {
				sqlStatementNotToBeVisitedStops = sqlStatementNotToBeVisitedStops.concat(
					  "    AND("
				    + "      NOT EXISTS( "
				    + "      SELECT 1 "
				    + "        FROM STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLDP, DISTRIBUTIONPOINT DIP, DELIVERYPOINT DPO "
				    + "       WHERE SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLDP.PRODUCTLISTPERDISTRIBPOINT_ID "
				    + "         AND PLDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID "
				    + "         AND DIP.DELIVERYPOINT_ID = DPO.DELIVERYPOINT_ID "
				    + "         AND DPO.CUSTOMER_ID = A.CUSTOMER_LINK_ID "
				    + "         AND(nvl(A.DELIVERYPOINT_ID, 0) = 0 OR A.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID) "
				    + "         AND(SDL.DATEACTIVE <= ?) "
				    + "         AND(SDL.DATEINACTIVE > ?) "
				    + "         AND NOT EXISTS( "
				    + "                 SELECT 1 "
				    + "                 FROM TEMPORARYDELIVERYSTOP TDS "
				    + "                 WHERE TDS.STANDARDDELIVERYLINE_ID = SDL.STANDARDDELIVERYLINE_ID "
				    + "                 AND( "
				    + "                    ( "
				    + "                      ( "
				    + "                        TDS.TemporaryStopStartWeek <= TDS.TemporaryStopEndWeek AND ? >= TDS.TemporaryStopStartWeek "
				    + "                        AND ? <= TDS.TemporaryStopEndWeek "
				    + "                      ) OR ( "
				    + "                        TDS.TemporaryStopStartWeek > TDS.TemporaryStopEndWeek "
				    + "                        AND(? >= TDS.TemporaryStopStartWeek OR ? <= TDS.TemporaryStopEndWeek) "
				    + "                      ) "
				    + "                    ) "
				    + "                    OR "
				    + "                    ( "
				    + "                      ( "
				    + "                         (? = TDS.TemporaryStopStartYear AND ? >= TDS.TempStopStartWeekForYear) "
				    + "                        OR ? > TDS.TemporaryStopStartYear "
				    + "                      ) "
				    + "                      AND "
				    + "                       ( "
				    + "                        (? = TDS.TemporaryStopEndYear AND ? <= TDS.TempStopEndWeekForYear) "
				    + "                        OR ? < TDS.TemporaryStopEndYear "
				    + "                      ) "
				    + "                    ) "
				    + "                    OR "
				    + "                    ( "
				    + "                       (TDS.STARTDATE <= ? AND TDS.ENDDATE >= ?) "
				    + "                    ) "
				    + "                 ) "
				    + "               ) "
				    + "           ) "
				    + "   ) "
					);
			}
			else {
				sqlStatementNotToBeVisitedStops = sqlStatementNotToBeVisitedStops.concat( 
						  "   AND  "
						+ " ((SELECT count(1)\n"
						+ "             FROM STANDARDDELIVERYLINE       SDL,\n"
						+ "                  PRODUCTLISTPERDISTRIBPOINT PLDP,\n"
						+ "                  DISTRIBUTIONPOINT          DIP,\n"
						+ "                  DELIVERYPOINT              DPO\n"
						+ "            WHERE SDL.PRODUCTLISTPERDISTRIBPOINT_ID =\n"
						+ "                  PLDP.PRODUCTLISTPERDISTRIBPOINT_ID\n"
						+ "              AND PLDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n"
						+ "              AND DIP.DELIVERYPOINT_ID = DPO.DELIVERYPOINT_ID\n"
						+ "              AND DPO.CUSTOMER_ID = A.CUSTOMER_LINK_ID\n"
						+ "              AND (nvl(RS.DELIVERYPOINT_ID, 0) = 0 OR\n"
						+ " \t\t\t\t\t\t\t\t\tRS.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID)\n"
						+ "              AND (SDL.DATEACTIVE <= ? )\n"
						+ "              AND (SDL.DATEINACTIVE > ?)) = 0) AND \n"
						+ "        ((SELECT count(1)\n"
						+ "             FROM STANDARDDELIVERYLINE       SDL,\n"
						+ "                  PRODUCTLISTPERDISTRIBPOINT PLDP,\n"
						+ "                  DISTRIBUTIONPOINT          DIP,\n"
						+ "                  DELIVERYPOINT              DPO\n"
						+ "            WHERE SDL.PRODUCTLISTPERDISTRIBPOINT_ID =\n"
						+ "                  PLDP.PRODUCTLISTPERDISTRIBPOINT_ID\n"
						+ "              AND PLDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n"
						+ "              AND DIP.DELIVERYPOINT_ID = DPO.DELIVERYPOINT_ID\n"
						+ "              AND DPO.CUSTOMER_ID = A.CUSTOMER_LINK_ID\n"
						+ "              AND (nvl(RS.DELIVERYPOINT_ID, 0) = 0 OR\n"
						+ "                  RS.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID)\n"
						+ "              AND (SDL.DATEACTIVE <= ? ) AND (SDL.DATEINACTIVE > ?) AND\n"
						+ "                  ((SDL.Season_ID is Null) OR ((EXISTS (SELECT 1 from SEASONWEEK SK\n"
						+ "                              WHERE SK.SEASON_ID = SDL.SEASON_ID\n"
						+ "                                AND SK.WEEKNUMBER = ? )) AND\n"
						+ "                  ((Select sum(SDA.Amount)\n"
						+ "                       from StandardDeliveryAmount SDA\n"
						+ "                      Where SDA.StandardDeliveryLine_ID =\n"
						+ "                            SDL.StandardDeliveryLine_ID) > 0))))  = 0)"
						+ " "
						);
			} 

			sqlStatementNotToBeVisitedStops = sqlStatementNotToBeVisitedStops.concat(
					  "    AND("
					+ "       NOT EXISTS( "
					+ "            SELECT 1 "
					+ "              FROM CUSTOMERDELIVERYDAY CDD "
					+ "             WHERE CDD.CUSTOMER_ID = A.CUSTOMER_LINK_ID "
					+ "               AND CDD.TYPEOFMERCHADISE = 2 "
					+ "               AND CDD.DAY_ID = ? "
					+ "          ) "
					+ "      OR NOT EXISTS( "
					+ "            SELECT 1 "
					+ "              FROM WEARERINVENTORY WI, WEARER W, WEAREREMPLOYMENT WE "
					+ "                   left join LOCKER L on WE.LOCKER_ID = L.LOCKER_ID "
					+ "                   left join GARMENTDISPENSER GD on WE.GARMENTDISPENSER_ID = GD.GARMENTDISPENSER_ID "
					+ "             WHERE WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID "
					+ "               AND WE.WEARER_ID = W.WEARER_ID "
					+ "               AND W.CUSTOMER_ID = A.CUSTOMER_LINK_ID "
					+ "               AND ( "
					+ "                   nvl(A.DELIVERYPOINT_ID, 0) = 0 "
					+ "                   OR "
					+ "                   A.DELIVERYPOINT_ID = WE.DELIVERYPOINT_ID "
					+ "                   OR "
					+ "                   A.DELIVERYPOINT_ID = L.DELIVERYPOINT_ID "
					+ "                   OR "
					+ "                   A.DELIVERYPOINT_ID = GD.DELIVERYPOINT_ID "					
					+ "                   ) "
					+ "              AND WI.CIRCINVENTORY > 0 "
					+ "               AND WI.DATEACTIVE <= ? "
					+ "               AND WI.DATEINACTIVE > ? "
					+ "      ) "
					+ "    ) "
					);
			
			sqlStatementNotToBeVisitedStops = sqlStatementNotToBeVisitedStops.concat(
				   "    AND( "
				+ "      NOT EXISTS( SELECT 1 "
				+ "                     FROM PRODUCTLISTPERCUSTOMER PLPC "
				+ "                    WHERE PLPC.CUSTOMER_ID = A.CUSTOMER_LINK_ID "
				+ "                     AND PLPC.DATEACTIVE <= ? "
				+ "                     AND PLPC.DATEINACTIVE > ? "
				+ "                     AND PLPC.SOILCOUNTMETHOD <> 0 "
				+ "                )" 
				+ "     ) "
				+ ") ");
			
			if (showOnlyInternallyProcessedByCurrentBU) {
				sqlStatement = sqlStatement.concat(
						  "   and exists (select 1 \n"
						+ "         from CUSTOMERACTIVITIES CA \n"
						+ "       where CA.CUSTOMER_ID = A.CUSTOMER_LINK_ID \n"
						+ "         and CA.INTERNALPROCESSINGBU_ID = ? ) ");
			}
			
			if (filterToBeDelivered) {
				// The same block is reused: negated to list stops to deliver, and kept as is to
				// list stops not to deliver, further limited to status 4 or 1.
				sqlStatement = sqlStatement.concat(" AND NOT( " + sqlStatementNotToBeVisitedStops + " ) ");				
			}
			
			if (filterNotToBeDelivered) {
				sqlStatement = sqlStatement.concat(" AND ( " + sqlStatementNotToBeVisitedStops + " )  AND  A.STATUS in (4, 1)  ");				
			}
			
			if (deliveryPointID != -1) {
				sqlStatement = sqlStatement.concat(" and nvl (rs.deliverypoint_id, 0) = ? ");				
			}
			
			String sqlWhere = getSQLWhere(sc);

			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);

			// Every "?" is bound in the order its SQL fragment was appended above:
			// non-business-day check, container count, route stop code, the visit filter, current
			// business unit, delivery point, then the selection criteria. Adding or moving a
			// fragment means moving its binds to the same place, or every later parameter shifts.
			int idx = 1;
			
			// These two binds belong to the non-business-day CASE column in the select list, so
			// they come before any parameter in the FROM or WHERE part. The 3 is compared with
			// NBD.CLOSESTATUS, so close status 3 is excluded.
			if (deliveredForRcID > -1) {
				stmt.setDate(idx++, drivingDate);	
				stmt.setLong(idx++, 3L);		
			}
						
            if (hasKNT && ssContainerRecordingActive) {
                stmt.setLong(idx++, appServerCache.getStatusID("PN", "40", ServerSessionMgr.getCurrentSession().getLocale()));
            }

            if (hasROUTESORTING&& ssRouteCodeCheck == 2) {
                Date currentDate = Date.valueOf(LocalDate.now());
                stmt.setDate(idx++, currentDate);
                stmt.setDate(idx++, currentDate);
            }		

			// These binds fill the not-to-be-visited block. It is used once, either negated or as
			// is, so it is bound once whichever filter is active. The order follows the fragments:
			// non-business day, packing note status, work order status, optional invoice status,
			// delivery line check, delivery day, wearer inventory, customer product list.
			if (filterToBeDelivered || filterNotToBeDelivered) {
				stmt.setDate(idx++, drivingDate);	
				stmt.setLong(idx++, 3L);
				
				stmt.setLong(idx++, pnStatusID);

				// work orders
				stmt.setLong(idx++, woStatusID);
				
				if (settlementActive) {
					stmt.setLong(idx++, inStatusID);
				}

                // The branch must match the SQL branch chosen by the same DELETENOTVISITEDSTOPS
                // value. The temporary-stop check needs 14 values, while the season-week variant
                // needs 4 dates and one week number.
                if (deleteNotVisitedStops != 3) {
				stmt.setDate(idx++, drivingDate);
				stmt.setDate(idx++, drivingDate);
				// These follow the placeholder order in the temporary-stop check: four week
				// comparisons, then year/week pairs for the start and end bounds (year, week,
				// year; year, week, year), then two dates for the STARTDATE/ENDDATE range.
				stmt.setLong(idx++, weekNo);
				stmt.setLong(idx++, weekNo);
				stmt.setLong(idx++, weekNo);
				stmt.setLong(idx++, weekNo);
				stmt.setLong(idx++, yearNo);
				stmt.setLong(idx++, weekNo);
				stmt.setLong(idx++, yearNo);
				stmt.setLong(idx++, yearNo);
				stmt.setLong(idx++, weekNo);
				stmt.setLong(idx++, yearNo);
				stmt.setDate(idx++, drivingDate);
				stmt.setDate(idx++, drivingDate);
                }
				else{
                    stmt.setDate(idx++, drivingDate);
                    stmt.setDate(idx++, drivingDate);
                    stmt.setDate(idx++, drivingDate);
                    stmt.setDate(idx++, drivingDate);
                    stmt.setLong(idx++, weekNo);
				}
				// Delivery day id for CUSTOMERDELIVERYDAY, then two dates for the wearer inventory
				// range and two for the customer product list range.
				stmt.setLong(idx++, dayNo);
				stmt.setDate(idx++, drivingDate);
				stmt.setDate(idx++, drivingDate);
                stmt.setDate(idx++, drivingDate);
                stmt.setDate(idx++, drivingDate);
				
			}
			
			if (showOnlyInternallyProcessedByCurrentBU) {
				stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			}
			if (deliveryPointID != -1) {
				stmt.setLong (idx++, deliveryPointID);
			}
			
			if (sqlWhere != null) {
				doBindVariables(idx, stmt, sc);
			}

			rs = stmt.executeQuery();

			al = new ArrayList(rs.getFetchSize());
			
			// Column reading has to follow the SELECT list exactly. Any optional column added to
			// the query needs a matching read, or an index skip, in the same position and under
			// the same flag.
			while (rs.next()) {
				long id = rs.getLong(1);
				int index = 1;

				// Skips column 1, the STOP_ID, which was already read into id.
				index++;

				if (minimalInfo) {
					StopVO stopVO = new StopVO(id);

					stopVO.setStopNo(rs.getInt(index++));
					stopVO.setCustomerNo(rs.getLong(index++));
					stopVO.setCustomerName(rs.getString(index++));
					
					// In minimal mode the select list ends with NAME, so the first optional column
					// is the non-business-day flag, as long as settlement is off. With settlement
					// on, the invoice count column comes first and this read gets the count, not
					// the flag.
					if (deliveredForRcID > -1) {
						stopVO.setOnNonBusinessDay("Y".equalsIgnoreCase(rs.getString(index++)));
					}
					
					al.add(stopVO);
				} else {
					Stop stop = new Stop(id);
	
						long id1 = rs.getLong(index++); // RouteControl on stop	
						if (rs.wasNull()) {
							stop.setRouteControl(null);
						} else {
							stop.setRouteControl(new RouteControl(id1));
						}

						id1 = rs.getLong(index++); // RouteStop
						if (rs.wasNull()) {
							stop.setRouteStop(null);
						} else {
							stop.setRouteStop(new RouteStop(id1));
						}
					
					id1 = rs.getLong(index++); // customer
					if (rs.wasNull()) {
						stop.setCustomer(null);
					} else {
						stop.setCustomer(new Customer(id1));
					}
					stop.setStopNumber(rs.getInt(index++));
					stop.setArrivalTime(rs.getTime(index++));
					stop.setDepartureTime(rs.getTime(index++));
					stop.setTravelMinutes(rs.getInt(index++));
					stop.setVisitMinutes(rs.getInt(index++));
					stop.setRouteListInstructions(getStrFromReader(rs.getCharacterStream(index++)));
					stop.setSystemUserID(rs.getLong(index++));
					stop.setTimestamp(rs.getTimestamp(index++));
					// customer info
					stop.getCustomer().setNumber(rs.getLong(index++));
					stop.getCustomer().setName(rs.getString(index++));
					stop.getCustomer().setDateInactive(rs.getDate(index++));
					stop.getCustomer().setRouteAssistantOnSiteSoilScan("Y".equalsIgnoreCase(rs.getString(index++))); 
					stop.getCustomer().setCustomerExtraInfo(new CustomerExtraInfo(stop.getCustomer().getID()));
					stop.getCustomer().getCustomerExtraInfo().setRaOnSiteDeliveryScan("Y".equals(rs.getString(index++)));
					stop.getCustomer().setVisitAddress(new Address(rs.getLong(index++)));
					stop.getCustomer().getVisitAddress().setStreet(rs.getString(index++));
					stop.getCustomer().getVisitAddress().setCity(rs.getString(index++));
					stop.getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(index++));
					stop.getCustomer().getVisitAddress().setCounty(rs.getString(index++));
					stop.getCustomer().getVisitAddress().setStreet2(rs.getString(index++));
						
					long id5 = rs.getLong(index++); // moved to stop
					if (rs.wasNull()) {
						stop.setMoveToStop(null);
					} else {
						stop.setMoveToStop(new Stop(id5));
						loadInfo(stop.getMoveToStop());
						getRouteControlInfo(stop.getMoveToStop().getRouteControl());
					}

					// Runs one more lookup for every row, on top of the moved-to stop lookups
					// above, so large result sets cost extra round trips.
					stop.setMoveOutStop(getMoveOutStop(stop.getID()));
					
					if (stop.getMoveOutStop() != null) {
						getRouteControlInfo(stop.getMoveOutStop().getRouteControl());
					}
				
					stop.setStatus(rs.getInt(index++));
	
					stop.setDeliveryFee(rs.getInt(index++));
						
						// Route stop columns come from an outer join, so with no route stop the
						// five columns are skipped to keep the index aligned.
						if (stop.getRouteStop() != null) {
							stop.getRouteStop().setActiveDate(rs.getDate(index++));
							stop.getRouteStop().setInactiveDate(rs.getDate(index++));
							stop.getRouteStop().setRoute(new Route(rs.getLong(index++)));
                            stop.getRouteStop().getRoute().setRouteNumber(rs.getInt(index++));
                            stop.getRouteStop().getRoute().setDescription(rs.getString(index++));
						} else {index++;index++;index++;index++;index++;}
				
					// Delivery point info
					
					long id6 = rs.getLong(index++);
					// With no delivery point, the eight delivery point and address columns (code,
					// description, address id and five address fields) are skipped.
					if (rs.wasNull()) {						
						stop.setDeliveryPoint(null);
						index++;
						index++;
						index++;
						index++;
						index++;
						index++;
						index++;
						index++;
					} else {
						stop.setDeliveryPoint(new DeliveryPoint(id6));					 		
						stop.getDeliveryPoint().setCode(rs.getString(index++));					
						stop.getDeliveryPoint().setDescription(rs.getString(index++));
						stop.getDeliveryPoint().setDeliveryAddress(new Address(rs.getLong(index++)));
						stop.getDeliveryPoint().getDeliveryAddress().setStreet(rs.getString(index++));
						stop.getDeliveryPoint().getDeliveryAddress().setCity(rs.getString(index++));
						stop.getDeliveryPoint().getDeliveryAddress().setZipCodeNotNull(rs.getString(index++));
						stop.getDeliveryPoint().getDeliveryAddress().setCounty(rs.getString(index++));
						stop.getDeliveryPoint().getDeliveryAddress().setStreet2(rs.getString(index++));							
					}								
					
					// reasoncode info
										
					long idReason = rs.getLong(index++);
					// With no reason code, its CODE column is skipped.
					if (rs.wasNull()) {
						stop.setReasonCode(null);
						index++;
					} else {
						stop.setReasonCode(new ReasonCode(idReason));
						stop.getReasonCode().setCode(rs.getString(index++));
					}	
	
					// The communication method is inner-joined, so it is always present and never
					// skipped.
					stop.getCustomer().setCommunicationMethod(new CommunicationMethod(rs.getLong(index++)));
					stop.getCustomer().getCommunicationMethod().setCode(rs.getString(index++));

					stop.setContainerNumber(rs.getString(index++));
					
					stop.setSoilCountStartDate(rs.getTimestamp(index++));
					stop.setInscanStartDate(rs.getTimestamp(index++));

					String ranking = rs.getString(index++);

					// The ranking object is created with id -1 because only the ranking text is
					// selected, not the CUSTOMERRANKING_ID.
					if (!rs.wasNull()) {						
						stop.getCustomer().setCustomerRanking(new CustomerRanking(-1L));
						stop.getCustomer().getCustomerRanking().setRanking(ranking);						
					} 
					
					stop.setServices(rs.getInt(index++));
	
					if (hasBagTag) {
				        stop.setUnloadingStatus(rs.getInt(index++));
				        stop.setSortingStatusBag(rs.getInt(index++));
                        // get number of bags
				        stop.setNoOfBagsGenerated(rs.getInt(index++));
                        stop.setNoOfBagsProcessed(rs.getInt(index++));
                        // The "not processed" and "to sort" counts come from subtracting two
                        // subquery counts. For example, 12 bags generated and 9 processed gives 3
                        // not processed.
                        stop.setNoOfBagsNotProcessed(stop.getNoOfBagsGenerated() - stop.getNoOfBagsProcessed());
                        stop.setNoOfBagsReceived(rs.getInt(index++));
                        stop.setNoOfBagsSorted(rs.getInt(index++));
                        stop.setNoOfBagsToSort(stop.getNoOfBagsReceived() - stop.getNoOfBagsSorted());
                        stop.setNoOfBagsToBeReturned(rs.getInt(index++));
                        stop.setNoOfBagsToBeReturnedSorted(rs.getInt(index++));
                        stop.setNoOfBagsToBeReturnedToSort(stop.getNoOfBagsToBeReturned() - stop.getNoOfBagsToBeReturnedSorted());
					}
					
					// NVL makes the stop's own type take priority, falling back to the route
					// stop's type.
					stop.setStopType(rs.getInt(index++));
					stop.setScrutinyStatus(rs.getInt(index++));
					
					long idCP = rs.getLong(index++); // contact person

					// With no contact person, its number and name columns are skipped.
					if (rs.wasNull()) {
						stop.setContactPerson(null);
						index++;
						index++;
					} else {
						stop.setContactPerson(new ContactPerson(idCP));
						stop.getContactPerson().setContactPersonNumber(rs.getInt(index++));
						stop.getContactPerson().setName(rs.getString(index++));
					}
					
					stop.setPackingNoteGenerated(rs.getInt(index++) > 0);
					
					stop.getCustomer().setSearchName(rs.getString(index++));

					// This must be gated on isSettlementActive, the parameter that added the
					// invoice count column. The SETTLEMENTACTIVE setting only controls the invoice
					// clause inside the visit filter.
					if (isSettlementActive) {
						stop.setNoOfInvoices(rs.getInt(index++));
	
						// Each row with a route control and a customer triggers a further query
						// for its invoice headers.
						if (stop != null && stop.getRouteControl() != null && stop.getCustomer() != null) {
							List<InvoiceHeader> invoiceHeaderList = getInvoiceHeaderForStopAndCustomer(stop.getRouteControl().getID(), stop.getCustomer().getID());
	
							if (invoiceHeaderList != null) {
								stop.setInvoiceHeaders((ArrayList) invoiceHeaderList);
							}
						}
					}
					
					if (deliveredForRcID > -1) {
						stop.setOnNonBusinessDay("Y".equalsIgnoreCase(rs.getString(index++)));
					}

					if (hasKNT) {
						stop.setEmailStatusCNTUsageRpt(rs.getInt(index++));
						
						if (ssContainerRecordingActive) {
							stop.setNumberOfContainers(rs.getLong(index++));
						}
					}

					if (hasROUTESORTING && ssRouteCodeCheck == 2) {
						stop.setRouteStopCode(rs.getString(index++));
					}

					// These coordinates are always selected. Each one takes the delivery point GPS
					// first, then the delivery address, then the customer's visit address.
					stop.setGpsLatitude(rs.getString(index++));
					stop.setGpsLongitude(rs.getString(index++));

	                // The two extra GPS columns are selected whenever hasVisitLocation is set.
	                // Without a delivery point to hold them they are still skipped, so the index
	                // stays aligned.
	                if (hasVisitLocation && stop.getDeliveryPoint() != null) {
	                    stop.getDeliveryPoint().setGpsLatitude(rs.getString(index++));
	                    stop.getDeliveryPoint().setGpsLongitude(rs.getString(index++));
	                } 
	                else if (hasVisitLocation) {
	                    index++;
	                    index++;
	                }
					if (showVirtualStops) {
						// With showVirtualStops, ROUTECONTROL is inner-joined, so the route
						// control read from the row is not null here.
						stop.getRouteControl().setDrivingDate(rs.getDate(index++));
                        long mainRouteControlID = rs.getLong(index++);
                        if (!rs.wasNull()) {
                            RouteControlExtraInfo rcei = new RouteControlExtraInfo();
                            rcei.setMainRouteControl(new RouteControl(mainRouteControlID));
                            stop.getRouteControl().setRouteControlExtraInfo(rcei);
						}
						
						stop.getRouteControl().setPlant(new Plant(rs.getLong(index++)));
						stop.getRouteControl().getPlant().setCode(rs.getString(index++));
						
						long reiRouteID = rs.getLong(index++);
						// With no route extra info row, the main route id and main route start
						// date columns are skipped.
						if (rs.wasNull()) {
							stop.getRouteControl().setRouteExtraInfo(null);
							index++;
							index++;
						}
						else {
							stop.getRouteControl().setRouteExtraInfo(new RouteExtraInfo(reiRouteID));
							long reiMainRouteID = rs.getLong(index++);
							if (!rs.wasNull()) {
								stop.getRouteControl().getRouteExtraInfo().setMainRoute(new Route(reiMainRouteID));
							}
							
							stop.getRouteControl().getRouteExtraInfo().setMainRouteStartDate(rs.getDate(index++));
						}
						
						int routeNumber = rs.getInt(index++);
						if (!rs.wasNull()) {
							stop.getRouteControl().setRoute(new Route());
							stop.getRouteControl().getRoute().setRouteNumber(routeNumber);
						}
						
						stop.getRouteControl().setMainRoute("Y".equals(rs.getString(index++)));
					}
					
					if (hasKNT && hasLOADOPTIMIZER) {
						// This is the last column, so index is read without being incremented.
						stop.setNoOfNotProcessedPn(rs.getLong(index));
					}
					
					al.add(stop);
				}
				
				if (loadInfoForMaps) {
					
					// Checked inside the loop, so reading stops with an error as soon as the
					// 1001st row is added, not after the whole result is read. The message changes
					// depending on whether a route control was given in the criteria.
					if (al.size() > 1000) {
					
						if (routeControlID <= 0) {
							throw new ServerArchipelException(resDeliveryScheme.getString("msgTooManyStops"), resDeliveryScheme.getString("msgNoRouteSelected"));
						}
						else {
							throw new ServerArchipelException(resDeliveryScheme.getString("msgTooManyStops"));
						}
						
					}
					
				}
				
			}

			// GPS data is attached in one batch after all rows are read. It is skipped in minimal
			// mode because al then holds StopVO objects.
			if (!minimalInfo && hasVisitLocation) {
	            pdStopGPSData.loadStopGPSDataForStops(al);
	        }
	
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}


    /**
     * Builds a select-list fragment beginning with a comma, so it must be placed after at least
     * one other column.
     */
    private String getSQLNumberOfNotProcessedPackingNotes() {
    	List<Long> ids = new ArrayList();
		try {
			ids.add(appServerCache.getStatusID("PN", "10", ServerSessionMgr.getCurrentSession().getLocale()));
			ids.add(appServerCache.getStatusID("PN", "20", ServerSessionMgr.getCurrentSession().getLocale()));
			ids.add(appServerCache.getStatusID("PN", "50", ServerSessionMgr.getCurrentSession().getLocale()));
			ids.add(appServerCache.getStatusID("PN", "60", ServerSessionMgr.getCurrentSession().getLocale()));
		} catch (ServerArchipelException e) {
		    ExceptionHandlerServer.handleWithLogOnly(e, null);
		}
    	
        // Correlated sub-select that is appended to a select list over STOP aliased as A. It
        // counts packing notes of the same route control and stop that have one of the collected
        // statuses and no container rows yet.
        String SQL =
            ", (select count(1)\r\n" +
            "   from PACKINGNOTE PN\r\n" +
            "  where PN.ROUTECONTROL_ID = A.ROUTECONTROL_ID\r\n" +
            "    and " + prepareConditionsForSqlInSplitted("PN.STATUS_ID", ids, ids.size()) +            
            "    and PN.STOP_ID = A.STOP_ID " +
            "    and not exists\r\n" +
            "	(select 1\r\n" +
            "    from PACKINGNOTECONTAINER PNC\r\n" +
            "   where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID)) ";
        
        return SQL;
    } //getSQLNumberOfNotProcessedPackingNotes

    @Override
    public void loadInfo(PreparedStatement stmt, Stop po) throws Exception {

        ResultSet rs = null;
        boolean hasBagTag = hasBagTag();
        try {
        	if(hasBagTag){
                // Six counts are appended after the base columns in a fixed order. Generated and
                // processed come from packing notes of this stop, with processed meaning status
                // code 30. Received and sorted come from pickup-stop tags, and to-be-returned and
                // sorted come from stop tags, where sorted means status 1.
                String LOAD_BAGTAG = 
                		"select A.stop_id, A.routecontrol_id, A.routestop_id, A.customer_link_id, A.stopnumber, A.arrivaltime " +
                        " , A.departuretime, A.travelminutes, A.visitminutes, A.routelistinstructions, A.systemuser_id, A.timestamp " +
                        " , A.movedtostop_id, A.status, A.chargedeliveryfee, A.reasoncode_id, A.containerno, A.soilcountstartdate, A.inscanStartDate, A.services, A.deliverypoint_id, A.contactperson_id, A.stoptype, A.scrutinystatus, A.emailstatuscntusagerpt, A.pdfdoccntrpt" + 
                        " , A.UNLOADINGSTATUS, A.SORTINGSTATUS, " +
                        "(SELECT COUNT(*) FROM BAGTAG BT, PACKINGNOTE PN WHERE BT.PACKINGNOTE_ID = PN.PACKINGNOTE_ID AND PN.STOP_ID = A.STOP_ID ), " +
						"(SELECT COUNT(*) FROM BAGTAG BT, PACKINGNOTE PN WHERE BT.PACKINGNOTE_ID = PN.PACKINGNOTE_ID AND PN.STOP_ID = A.STOP_ID AND PN.STATUS_ID = (SELECT STATUS_ID FROM STATUS WHERE STATUSTYPE = 'PN' AND CODE = '30') ), " +
						"(SELECT COUNT(*) FROM BAGTAG BT WHERE BT.PICKUPSTOP_ID = A.STOP_ID), " +
						"(SELECT COUNT(*) FROM BAGTAG BT WHERE BT.PICKUPSTOP_ID = A.STOP_ID AND BT.STATUS = 1), " +
						"(SELECT COUNT(*) FROM BAGTAG BT WHERE BT.STOP_ID = A.STOP_ID), " + 
						"(SELECT COUNT(*) FROM BAGTAG BT WHERE BT.STOP_ID = A.STOP_ID AND BT.STATUS = 1) " +
                        "from STOP A where stop_id = ? ";
                
                // The caller's statement is closed and replaced, because the bag tag query selects
                // extra count columns. This method owns and closes whichever statement it ends up
                // using.
                DbUtils.close(stmt);
                stmt = Transaction.getConnection().prepareStatement(LOAD_BAGTAG);
        	}
        	
            int index = 1;

            Stop stop = (Stop) po;

            stmt.setLong(index, stop.getID());
            index++;
            rs = stmt.executeQuery();
            // A missing row is reported as a no-data-found SQLException rather than leaving the
            // stop half filled.
            if (!rs.next()) {
                throw new SQLException("", "",
                    ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // The first selected column is STOP_ID, which is already known from the bound
            // parameter, so reading starts at column 2. The order of the getters below must match
            // the select column order exactly.
            index = 2;

            long routeControlID = rs.getLong(index++);
            if (rs.wasNull()) {
                stop.setRouteControl(null);
            } else {
                stop.setRouteControl(new RouteControl(routeControlID));
            }

            long routeStopID = rs.getLong(index++);
            if (rs.wasNull()) {
                stop.setRouteStop(null);
            } else {
                stop.setRouteStop(new RouteStop(routeStopID));
            }

            long customerID = rs.getLong(index++);
            if (rs.wasNull()) {
                stop.setCustomer(null);
            } else {
                stop.setCustomer(new Customer(customerID));
            }

            stop.setStopNumber(rs.getInt(index++));
            stop.setArrivalTime(rs.getTime(index++));
            stop.setDepartureTime(rs.getTime(index++));
            stop.setTravelMinutes(rs.getInt(index++));
            stop.setVisitMinutes(rs.getInt(index++));
            stop.setRouteListInstructions(getStrFromReader(
                    rs.getCharacterStream(index++)));
            stop.setSystemUserID(rs.getLong(index++));
            stop.setTimestamp(rs.getTimestamp(index++));

            long moveToStopID = rs.getLong(index++);
            if (rs.wasNull()) {
                stop.setMoveToStop(null);
            } else {
                stop.setMoveToStop(new Stop(moveToStopID));
            }

            stop.setStatus(rs.getInt(index++));
            stop.setDeliveryFee(rs.getInt(index++));

            long reasonCodeID = rs.getLong(index++);
            if (rs.wasNull()) {
                stop.setReasonCode(null);
            } else {
                stop.setReasonCode(new ReasonCode(reasonCodeID));
            }

            stop.setContainerNumber(rs.getString(index++));
            stop.setSoilCountStartDate(rs.getTimestamp(index++));
            stop.setInscanStartDate(rs.getTimestamp(index++));
            stop.setServices(rs.getInt(index++));

            long deliveryPointID = rs.getLong(index++);
            if (rs.wasNull()) {
                stop.setDeliveryPoint(null);
            } else {
                stop.setDeliveryPoint(new DeliveryPoint(deliveryPointID)); 
            }

            long contactPersonID = rs.getLong(index++);
            if (rs.wasNull()) {
                stop.setContactPerson(null);
            } else {
                stop.setContactPerson(new ContactPerson(contactPersonID));
            }

            // getInt returns 0 for SQL NULL, so wasNull is needed to tell an empty column apart
            // from a real 0.
            int stopType = rs.getInt(index++);
            if (rs.wasNull()) {
                // default stop type when the column is empty
                stop.setStopType(3);
            } else {
                stop.setStopType(stopType);
            }

            stop.setScrutinyStatus(rs.getInt(index++));
            stop.setEmailStatusCNTUsageRpt(rs.getInt(index++));
            String pdfDocCntRpt = rs.getString(index++);
            // When the column is NULL, the existing value on the stop is kept rather than cleared.
            if (!rs.wasNull())
            	stop.setPdfDocCntRpt(pdfDocCntRpt);
            
            if(hasBagTag){
            	stop.setUnloadingStatus(rs.getInt(index++));
            	stop.setSortingStatusBag(rs.getInt(index++));
            	
            	stop.setNoOfBagsGenerated(rs.getInt(index++));
            	stop.setNoOfBagsProcessed(rs.getInt(index++));
            	// For example, 10 generated and 7 processed gives 3 not processed. The counts come
            	// straight from the database and are not clamped.
            	stop.setNoOfBagsNotProcessed(stop.getNoOfBagsGenerated() - stop.getNoOfBagsProcessed());
            	
            	stop.setNoOfBagsReceived(rs.getInt(index++));
            	stop.setNoOfBagsSorted(rs.getInt(index++));
            	stop.setNoOfBagsToSort(stop.getNoOfBagsReceived() - stop.getNoOfBagsSorted());
            	
            	stop.setNoOfBagsToBeReturned(rs.getInt(index++));
            	stop.setNoOfBagsToBeReturnedSorted(rs.getInt(index++));
            	// This overwrites the value set from received minus sorted, so after loading the
            	// stop only holds the to-be-returned difference.
            	stop.setNoOfBagsToSort(stop.getNoOfBagsToBeReturned() - stop.getNoOfBagsToBeReturnedSorted());
            }
        } finally {
        	// Close failures are only logged, so they never hide an exception thrown from the try
        	// block.
        	try{
        		DbUtils.close(rs, stmt);
        	}catch(Exception e){
        		ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        	}
        }
    }

    @Override
    public void loadDetails(Stop stop) throws ServerArchipelException {

        if (stop.getMoveToStop() != null) {
            loadInfo(stop.getMoveToStop());
            getRouteControlInfo(stop.getMoveToStop().getRouteControl());
        }

        // Always looked up by stop id, independent of the move-to link loaded above.
        stop.setMoveOutStop(getMoveOutStop(stop.getID()));
        if (stop.getMoveOutStop() != null) {
            getRouteControlInfo(stop.getMoveOutStop().getRouteControl());
        }

        pdCustomer.loadCustomerShortInfo(stop.getCustomer());

        if (stop.getDeliveryPoint() != null) {
            genericLoadInfo(stop.getDeliveryPoint());
        } else {
            // Without a delivery point, the customer's visit address is fetched and loaded
            // instead. This assumes the stop has a customer and that the lookup returns a numeric
            // value, because a null result or a null customer fails here.
            long visitAddressID = 
                ((BigDecimal) HelperService.getObjectByCode(
                    "CUSTOMER", "VISITADDRESS_ID", 1, new String[] {
                        "CUSTOMER_ID" }, new Object[] {
                            Long.valueOf(stop.getCustomer().getID()) })).longValue();
            stop.getCustomer().setVisitAddress(new Address(visitAddressID));
            genericLoadInfo(stop.getCustomer().getVisitAddress());
        }

        if (stop.getContactPerson() != null) {
            genericLoadInfo(stop.getContactPerson());
        }

        //Load the RouteStopCode only when route sorting is active and the route code check setting asks for it
        if (stop.getRouteStop() != null) {
            boolean hasROUTESORTING = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTESORTING);
            int ssRouteCodeCheck = systemSettingsAndModulesMgr.getIntSettingValue("ROUTECODECHECK");
            // Both conditions are required, the module and setting value 2, before the route stop
            // code query runs.
            if (hasROUTESORTING && ssRouteCodeCheck == 2) {
                stop.setRouteStopCode(getRouteStopCode(stop.getRouteStop().getID()));
            }
        }
        // GPS data is loaded only when the Android route assistant module is present and the
        // capture setting is 2.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTANDROID) && (systemSettingsAndModulesMgr.getIntSettingValue("CAPTUREGPSLOCATION") == 2)) {
        	stop.setStopGPSDataList(pdStopGPSData.loadStopGPSData(stop.getID()));
        }
        
        if (stop.getReasonCode() != null) {
        	// The id-only reason code is replaced by a fully loaded instance with its description.
        	stop.setReasonCode(pdReasonCode.getReasonCodeAndDesc(stop.getReasonCode().getID()));
        }
        
        // Invoices are only looked up when settlement is active and both keys for the query exist.
        if (systemSettingsAndModulesMgr.getBooleanSettingValue("SETTLEMENTACTIVE") && stop.getRouteControl() != null &&
                stop.getCustomer() != null) {
            
            int noOfInvoices = getNumberOfInvoiceHeadersForStopAndCustomer(stop.getRouteControl().getID(), stop.getCustomer().getID());
            stop.setNoOfInvoices(noOfInvoices);
            
            List<InvoiceHeader> invoiceHeaderList = getInvoiceHeaderForStopAndCustomer(stop.getRouteControl().getID(), stop.getCustomer().getID());
            if (invoiceHeaderList != null) {
                // Cast to ArrayList; this requires the returned list to be an ArrayList, otherwise
                // a ClassCastException is thrown.
                stop.setInvoiceHeaders((ArrayList) invoiceHeaderList);
            }
        }
    }

    /**
     * Binds parameters in column order for both insert and update. For a create, parameter 1 is
     * the new id. For an update, the stop id is bound last, for the WHERE clause. The statement's
     * placeholders must follow this order.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po,
            long sysUserID, boolean createOperation) throws Exception {

        long id = 0;
        int index = 1;

        Stop stop = (Stop) po;

        if (createOperation) {
            // The id is taken from the table sequence before the insert and written back to the
            // object, so callers see it even though it is also returned.
            id = getTableNextID(Transaction.getConnection(), "STOP");
            stmt.setLong(index++, id);
            po.setID(id);

            // If the routeStop has a container number, set it also at the stop
            if (stop.getRouteStop() != null && stop.getRouteStop().getContainerNumber() != null) {
                stop.setContainerNumber(stop.getRouteStop().getContainerNumber());
            } else {
                stop.setContainerNumber(null);
            }
        }

        if (stop.getRouteControl() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, stop.getRouteControl().getID());
        }
        index++;

        if (stop.getRouteStop() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, stop.getRouteStop().getID());
        }
        index++;

        if (stop.getCustomer() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, stop.getCustomer().getID());
        }
        index++;

        stmt.setInt(index++, stop.getStopNumber());
        stmt.setTime(index, stop.getArrivalTime());
        index++;
        stmt.setTime(index, stop.getDepartureTime());
        index++;
        stmt.setInt(index++, stop.getTravelMinutes());
        stmt.setInt(index++, stop.getVisitMinutes());

        if (stop.getRouteListInstructions() != null) {
            stmt.setCharacterStream(index++,
                    new StringReader(stop.getRouteListInstructions()),
                    stop.getRouteListInstructions().length());
        } else {
            stmt.setNull(index++, Types.CLOB);
        }

        stmt.setLong(index++, sysUserID);
        // The timestamp is always the current server time, not the value held on the stop.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

        if (stop.getMoveToStop() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, stop.getMoveToStop().getID());
        }

        stmt.setInt(index++, stop.getStatus());
        stmt.setInt(index++, stop.getDeliveryFee());

        if (stop.getReasonCode() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, stop.getReasonCode().getID());
        }
        index++;

        stmt.setString(index++, stop.getContainerNumber());
        stmt.setTimestamp(index++, stop.getSoilCountStartDate());
        stmt.setTimestamp(index++, stop.getInscanStartDate());
        stmt.setInt(index++, stop.getServices());

        if (stop.getDeliveryPoint() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, stop.getDeliveryPoint().getID());
        }
        index++;

        if (stop.getContactPerson() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, stop.getContactPerson().getID());
        }
        index++;

        stmt.setInt(index++, stop.getStopType());
        stmt.setInt(index++, stop.getScrutinyStatus());
        stmt.setInt(index++, stop.getEmailStatusCNTUsageRpt());
        if (stop.getPdfDocCntRpt() == null) {
            stmt.setNull(index++, Types.VARCHAR);
        } else {
            stmt.setString(index++, stop.getPdfDocCntRpt());
        }

        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }
        int rows = stmt.executeUpdate();
        // Only an update can match zero rows. It is reported as no data found, while create
        // returns the new id and store returns 0.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "",
                ExceptionHandlerServer.NO_DATA_FOUND);
        }
        
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, Stop po, long sysUserID)
            throws Exception {

        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, Stop po, long sysUserID)
            throws Exception {

        createOrStore(stmt, po, sysUserID, false);
    }

    /**
     * Maps sortable or filterable property names to SQL column expressions. Names with the r, rc,
     * povh, emp and rs prefixes only work in queries that join those aliases. Unknown names throw
     * IllegalArgumentException.
     */
    @Override
    public String getDBColumnByProperty(String property) {

        if (property.equals("routeControl")) {
            return "A.ROUTECONTROL_ID";
        }
        else if (property.equals("customer")) {
            return "A.CUSTOMER_LINK_ID";
        }
        else if (property.equals("status")) {
            return "A.STATUS";
        }
        else if (property.equals("routeStop")) {
            return "A.ROUTESTOP_ID";
        }
        else if (property.equals("departureTime")) {
            return "A.DEPARTURETIME";
        }
        else if (property.equals("routeListInstructions")) {
            return "A.ROUTELISTINSTRUCTIONS";
        }
        else if (property.equals("arrivalTime")) {
            return "A.ARRIVALTIME";
        }
        else if (property.equals("departureTime")) {
            return "A.DEPARTURETIME";
        }
        else if (property.equals("visitMinutes")) {
            return "A.VISITMINUTES";
        }
        else if (property.equals("soilcountstartdate")) {
            return "A.SOILCOUNTSTARTDATE";
        }
        else if (property.equals("inscanStartDate")) {
            return "A.INSCANSTARTDATE";
        }
        else if(property.equals("stopNumber")){
        	return "A.STOPNUMBER";
        }
        else if("routeNumber".equals(property))
        {
        	return "r.routenumber";
        }
        else if("routeDescription".equals(property))
        {
        	return "r.description";
        }
        else if("drivingDayDescription".equals(property))
        {
        	return "r.DRIVINGDAY_ID";
        }
        else if("drivingDate".equals(property))
        {
        	return "rc.drivingdate";
        }
        else if("reasoncodeDesc".equals(property))
        {
        	// Builds a description sub-select in the current session language instead of returning
        	// a plain column.
        	return getCFsDescriptionSubSelect("REASONCODE.REASONCODE_ID","reasoncode",String.valueOf(getSession().getCurrentLanguage().getID()));
        }
        else if("povhVisitDate".equals(property))
        {
        	return "povh.visitdatetime";
        }
        else if("povhBarcode".equals(property))
        {
        	return "povh.barcode";
        }
        else if("povhIsScanned".equals(property))
        {
        	return " povh.scanned";
        }
        else if("driverName".equals(property))
        {
        	return "emp.name";
        }
        else if ("routeStopType".equals(property)) {
            return "rs.stoptype";
        }

        throw new IllegalArgumentException("Wrong property : " + property);
    }

    /**
     * Memoises packing-note existence per customer and delivery point in the caller's map. The key
     * leaves out route and date, so the map must only be shared across calls for one route and
     * driving date.
     */
    private boolean arePackingNotesForCustomerRouteDate(long customerID, long routeID, Date drivingDate, HashMap<String, Boolean> hmCustPN, long deliverypointID) throws ServerArchipelException {


    	// The key is formed by string concatenation, for example customer 12 and delivery point 0
    	// give "12*0".
    	if (hmCustPN.containsKey(String.valueOf(customerID+"*"+deliverypointID))) {
    		return hmCustPN.get(String.valueOf(customerID+"*"+deliverypointID));
    	} else {
	    	boolean result = pdPackingNote.arePackingNotesForCustomerRouteDate(customerID, routeID, drivingDate, false, deliverypointID);
	    	hmCustPN.put(String.valueOf(customerID+"*"+deliverypointID), result);
	        return result;
    	}
    }

    
    @Override
    public void createStopsForRouteControl(RouteControl rc) throws ServerArchipelException {
        try {
            ArrayList<RouteStop> routestops = pdRouteStop.getRouteStopsForRouteControlCreation(rc.getRoute().getID());
            DeliverySchemeProcedures dsProcedures = Main.getBean(DeliverySchemeProcedures.class);
            int intPICKUPSTREVENATTEMPSTOP = systemSettingsAndModulesMgr.getIntSettingValue(
                    "PICKUPSTREVENATTEMPSTOP");
            boolean hasScrutiny = systemSettingsAndModulesMgr.hasModule(ABSModules.SCRUTINY);
            ArrayList<Stop> stops = new ArrayList<>();
            // This caches the visit result per customer, so a customer with several route stops is
            // only looked up once per call. A failed lookup is not cached and is tried again for
            // the next route stop.
            HashMap<Long, Boolean> listCustomersVisited = new HashMap<>();
            // This map is passed to the packing note check so that its results can be reused
            // across route stops of the same customer.
            HashMap<String, Boolean> customersHavePackingNotes = new HashMap<>();
            // A null result from the route stop lookup creates nothing and leaves all notes and
            // scans unchanged.
            if (routestops != null) {
                Iterator<RouteStop> it = routestops.iterator();
                RouteStop rs = null;
                while (it.hasNext()) {
                    rs = it.next();
                    boolean isCustomerVisited = false;
                    boolean isCustomerActive = rs.getCustomer().isActive();
                    // This is true when the driving date is on or before the customer's inactive
                    // date. Those stops get status 0, later ones get status 4.
                    boolean isCustomerActiveForDrivingDate = ABSDateUtils.compareSQLDates(rc.getDrivingDate(),
                            rs.getCustomer().getDateInactive()) <= 0;
                    long customerID = rs.getCustomer().getID();
                    if (isCustomerActive) {
                        if (listCustomersVisited.containsKey(customerID)) {
                            isCustomerVisited = listCustomersVisited.get(customerID);
                        } else {
                            try {
                                isCustomerVisited = dsProcedures.isCustomerVisited(rc.getDrivingDate(), customerID, true);
                                listCustomersVisited.put(customerID, isCustomerVisited);
                            } catch (Exception ex) {
                                ExceptionHandlerServer.handleWithLogOnly(ex, "Failed to determine if customer is visited !!!");
                            }
                        }
                    }
                    // isCustomerVisited stays false if the visit lookup threw an exception. In
                    // that case the customer is treated as not visited and may fall into the
                    // yearly-stop branch.
                    if (isCustomerActive && isCustomerVisited) {
                        // A route stop takes part when its active date is on or before the driving
                        // date, and the driving date is strictly before its inactive date. The
                        // driving date must also be in its delivery scheme. Stop type 4 also needs
                        // packing notes for the customer, route and date.
                        if (ABSDateUtils.compareSQLDates(rs.getActiveDate(), rc.getDrivingDate()) <= 0 &&
                                ABSDateUtils.compareSQLDates(rc.getDrivingDate(), rs.getInactiveDate()) < 0 &&
                                dsProcedures.isDateInDelSchemeList(rc.getDrivingDate(), pdRouteStop.getDeliverySchemePerStop(
                                rs.getID())) && (rs.getStopType() != 4 ||
                                arePackingNotesForCustomerRouteDate(customerID, rc.getRoute().getID(), rc.getDrivingDate(),
                                customersHavePackingNotes, rs.getDeliveryPoint() != null ? rs.getDeliveryPoint().getID() : 0))) {
                            Stop stop = new Stop();
                            stop.setRouteControl(rc);
                            stop.setRouteStop(rs);
                            stop.setCustomer(new Customer(customerID));
                            stop.setStopNumber(rs.getStopNumber());
                            stop.setStatus(isCustomerActiveForDrivingDate ? 0 : 4);
                            stop.setDeliveryFee(rs.getDeliveryFee());
                            //routeListInstructions
                            if (ABSDateUtils.compareSQLDates(rc.getDrivingDate(), rs.getInstructionsStartDate()) >= 0 &&
                                    ABSDateUtils.compareSQLDates(rc.getDrivingDate(), rs.getInstructionsEndDate()) <= 0) {
                                stop.setRouteListInstructions(rs.getRoutListInstructions());
                            }
                            stop.setDeliveryPoint(rs.getDeliveryPoint());
                            stop.setContactPerson(rs.getContactPerson());
                            stop.setStopType(rs.getStopType());
                            
                            // With SCRUTINY each stop is inserted at once, because the packing
                            // note and client delivery note updates need the new stop ID. A
                            // missing delivery point is passed as -1 here, while the stop type 4
                            // check above passes 0.
                            if (hasScrutiny) { //SCRUTINY -> create one by one
                                stop.setID(create(stop));
                                pdPackingNote.updatePackingNotesForCustomerRouteDate(customerID, rs.getRoute().getID(),
                                        rc.getDrivingDate(), stop.getID(), rc.getID(), stop.getStopNumber(),
                                        rs.getDeliveryPoint() != null ? rs.getDeliveryPoint().getID() : -1);
                                pdClientDeliveryNote.updateClientDeliveryNotesForCustomerRouteDate(customerID, rs.getRoute().getID(),
                                        rc.getDrivingDate(), stop.getID(), rc.getID(), stop.getStopNumber(),
                                        rs.getDeliveryPoint() != null ? rs.getDeliveryPoint().getID() : -1);
                            } else { 
                                // Only stops flagged with contact get their packing notes, client
                                // delivery notes and delivery scans updated after the batch
                                // insert. Stops from the yearly-stop branch below never set this
                                // flag.
                                stop.setHasContact(true);//not processed updating of delivery scan & packing notes in case of scrutiny
                                stops.add(stop);
                            }
                        }
                    } else if ((intPICKUPSTREVENATTEMPSTOP == 2 || intPICKUPSTREVENATTEMPSTOP == 3) &&
                            (!isCustomerActive || !isCustomerVisited)) { //not active customer or not visited customer
                        if (pdStraightEvenReturn.existsRecordsInYearlyStop(customerID, rc.getDrivingDate(), rs.getDeliveryPoint())) {
                            Stop stop = new Stop();
                            stop.setRouteControl(rc);
                            stop.setRouteStop(rs);
                            stop.setCustomer(new Customer(customerID));
                            stop.setStopNumber(rs.getStopNumber());
                            stop.setStatus(isCustomerActiveForDrivingDate ? 0 : 4);
                            stop.setDeliveryPoint(rs.getDeliveryPoint());
                            stop.setContactPerson(rs.getContactPerson());
                            stop.setStopType(rs.getStopType());
                            stop.setDeliveryFee(rs.getDeliveryFee());
                            
                            if (hasScrutiny) { //SCRUTINY
                                stop.setID(create(stop));
                            } else {
                                stops.add(stop);
                            }
                        }
                    }
                }
                
                // Without SCRUTINY, stops are collected during the loop and written in one batch
                // here. With SCRUTINY, each stop was already created inside the loop and its notes
                // updated there, so nothing is left to do.
                if (!hasScrutiny) {
                    batchInsertStops(stops);
                    
                    //only stops with contact get their packing notes and client delivery notes updated
                    stops.removeIf( p -> !p.isHasContact());
                    
                    pdPackingNote.batchUpdatePackingNotesForCustomerRouteDate(stops);
                    pdClientDeliveryNote.batchUpdateClientDeliveryNotesForCustomerRouteDate(stops);
                    
                    // The route control is written to delivery scans only when
                    // ROUTECONTROLCREATION is 1, and only for stops with contact.
                    boolean toUpdateRouteControlOnDeliveryScan = systemSettingsAndModulesMgr.getIntSettingValue("ROUTECONTROLCREATION") == 1;
                    if (toUpdateRouteControlOnDeliveryScan) {
                        pdDeliveryScan.updateRouteControlOnlyForStops(stops);
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    @Override
    public boolean existsActiveStop(long routeStopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select count(*) from STOP S, ROUTECONTROL RC where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and "
                    + "S.ROUTESTOP_ID = ? and RC.DRIVINGDATE >= ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeStopID);
            stmt.setDate(2, new Date(System.currentTimeMillis()));

            rs = stmt.executeQuery();
            // count(*) always returns a row, so this branch is only a guard.
            if (!rs.next()) {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
            return (rs.getInt(1) != 0);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // This is reached only when the handler does not rethrow.
        return false;
    }

    @Override
    public Stop getMoveOutStop(long stopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select STOP_ID from STOP where MOVEDTOSTOP_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stopID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            Stop stop = new Stop(rs.getLong(1));
            loadInfo(stop);
            return stop;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public ArrayList<Stop> getAllMoveInStops(long customerID, java.sql.Date drivingDate)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Stop> result = new ArrayList<Stop>();
        try {
            String sqlStatement = "select S.STOP_ID from STOP S, ROUTECONTROL RC where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and "
                    + "S.CUSTOMER_LINK_ID = ? and RC.DRIVINGDATE = ? and S.STATUS = 3";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setDate(2, drivingDate);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Stop stop = new Stop(rs.getLong(1));
                loadInfo(stop);
                result.add(stop);
            }
            

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * The route control is left unchanged when its ID has no row.
     */
    public void getRouteControlInfo(RouteControl rc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select B.ROUTE_ID,B.ROUTENUMBER,B.DESCRIPTION,A.DRIVINGDATE from ROUTECONTROL A, ROUTE B where A.ROUTECONTROL_ID = ? and A.ROUTE_ID = B.ROUTE_ID ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, rc.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                rc.setRoute(new Route(rs.getLong(1)));
                rc.getRoute().setRouteNumber(rs.getInt(2));
                rc.getRoute().setDescription(rs.getString(3));
                rc.setDrivingDate(rs.getDate(4));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

    }
    
    @Override
    public ArrayList<Stop> getCollectionToAutoOrder(long routeControlID, boolean orderByStopNumber) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Stop> al = null;
        try {
            String sqlStatement = "SELECT A.STOP_ID, A.ROUTECONTROL_ID, A.ROUTESTOP_ID, A.CUSTOMER_LINK_ID, A.STOPNUMBER, "
                    + "A.ARRIVALTIME, A.DEPARTURETIME, A.TRAVELMINUTES, A.VISITMINUTES, A.ROUTELISTINSTRUCTIONS,"
                    + "A.SYSTEMUSER_ID, A.TIMESTAMP,"
                    + "A.MOVEDTOSTOP_ID, A.STATUS, A.CHARGEDELIVERYFEE, C.CUSTOMERNUMBER, NVL(RS.DELIVERYPOINT_ID, A.DELIVERYPOINT_ID), DP.DESCRIPTION FROM STOP A "
                    + "  left outer join "
                    + "    ( ROUTESTOP RS left outer join DELIVERYPOINT DP on RS.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID ) "
                    + "        on A.ROUTESTOP_ID = RS.ROUTESTOP_ID "
                    + ", CUSTOMER C "
                    + "WHERE A.ROUTECONTROL_ID = ? "
                    + "AND A.CUSTOMER_LINK_ID = C.CUSTOMER_ID ";
            if (orderByStopNumber) {
                sqlStatement += " ORDER BY A.STOPNUMBER ";
            } else {
                sqlStatement += " ORDER BY C.CUSTOMERNUMBER ";
            }

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlID);
            rs = stmt.executeQuery();
            // getFetchSize is only a driver hint, not a row count, so here it sizes the list's
            // starting capacity and nothing more.
            al = new ArrayList<Stop>(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);
                // Column 1 is read into id just above, so index has to start at 2 here. Every read
                // after this moves it on by exactly one, in the order of the SELECT list.
                int index = 1; index++;
                Stop stop = new Stop(id);
                long id1 = rs.getLong(index++);
                if (rs.wasNull()) {
                    stop.setRouteControl(null);
                } else {
                    stop.setRouteControl(new RouteControl(id1));
                }
                long id2 = rs.getLong(index++);
                if (rs.wasNull()) {
                    stop.setRouteStop(null);
                } else {
                    stop.setRouteStop(new RouteStop(id2));
                }
                long id3 = rs.getLong(index++);
                if (rs.wasNull()) {
                    stop.setCustomer(null);
                } else {
                    stop.setCustomer(new Customer(id3));
                }
                stop.setStopNumber(rs.getInt(index++));
                stop.setArrivalTime(rs.getTime(index++));
                stop.setDepartureTime(rs.getTime(index++));
                stop.setTravelMinutes(rs.getInt(index++));
                stop.setVisitMinutes(rs.getInt(index++));
                stop.setRouteListInstructions(getStrFromReader(rs.getCharacterStream(index++)));
                stop.setSystemUserID(rs.getLong(index++));
                stop.setTimestamp(rs.getTimestamp(index++));
                long id4 = rs.getLong(index++);
                if (rs.wasNull()) {
                    stop.setMoveToStop(null);
                } else {
                    stop.setMoveToStop(new Stop(id4));
                }
                stop.setStatus(rs.getInt(index++));
                stop.setDeliveryFee(rs.getInt(index++));
                // getCustomer() is only non-null when CUSTOMER_LINK_ID was not null. The inner
                // join on CUSTOMER requires that column to match, so every row has it.
                stop.getCustomer().setNumber(rs.getLong(index++));
                // This reads NVL(RS.DELIVERYPOINT_ID, A.DELIVERYPOINT_ID), so the route stop's
                // delivery point wins over the one stored on the stop. The same value is copied
                // onto the route stop so that the two agree.
                long id5 = rs.getLong(index++);
                if (rs.wasNull()) {
                    stop.setDeliveryPoint(null);
                    if (stop.getRouteStop() != null) {
                        stop.getRouteStop().setDeliveryPoint(null);
                    }                    
                } else {
                    stop.setDeliveryPoint(new DeliveryPoint(id5));
                    if (stop.getRouteStop() != null) {
                        stop.getRouteStop().setDeliveryPoint(new DeliveryPoint(id5));
                    }
                }
                al.add(stop);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public ArrayList getStopsPerRouteStop(long routeStopID, long routeControlID, long customerID)
            throws ServerArchipelException {
        return getStopsPerRouteStop(routeStopID, routeControlID, customerID, -1);
    }

    @Override
    public ArrayList getStopsPerRouteStop(long routeStopID, long routeControlID, long customerID,
            long deliveryPointID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList<>();
        try {
            String sqlStatement = "select STOP_ID,STATUS,stopnumber from STOP where ROUTECONTROL_ID = ? "
                    + "and CUSTOMER_LINK_ID = ? ";
            // A route stop ID of 0 or less matches stops whose ROUTESTOP_ID is null or 0.
            if (routeStopID > 0) {
                sqlStatement += "and ROUTESTOP_ID = ? ";
            } else {
                sqlStatement += "and nvl(ROUTESTOP_ID, 0) = 0 ";
            }
            if (deliveryPointID > 0) {
                // This also matches stops with no delivery point, so a stop without one fits any
                // requested point.
                sqlStatement += "and (DELIVERYPOINT_ID = ?  or (nvl(DELIVERYPOINT_ID, 0) = 0))";
            }

            stmt = con.prepareStatement(sqlStatement);
            // Binding order must follow the order in which the conditions were appended above.
            int index = 1;
            stmt.setLong(index++, routeControlID);
            stmt.setLong(index++, customerID);
            if (routeStopID > 0) {
                stmt.setLong(index++, routeStopID);
            }
            if (deliveryPointID > 0) {
                stmt.setLong(index++, deliveryPointID);
            }

            rs = stmt.executeQuery();
            while (rs.next()) {
                Stop stop = new Stop(rs.getLong(1));
                stop.setStatus(rs.getInt(2));
                stop.setStopNumber(rs.getInt(3));
                al.add(stop);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public Stop getStopForCustomerForDate(long customerID, Date drivingDate) throws ServerArchipelException {
        // This defaults to checkRouteStop true. Note that true keeps only stops with no route
        // stop.
        return getStopForCustomerForDate(customerID, drivingDate, true);
    }

    @Override
    public Stop getStopForCustomerForDate(long customerID, Date drivingDate, boolean checkRouteStop)
            throws ServerArchipelException {
        return getStopForCustomerForDate(customerID, drivingDate, checkRouteStop, -1, -1);
    }

    @Override
    public Stop getStopForCustomerForDate(long customerID, Date drivingDate, boolean checkRouteStop,
            long deliveryPointID, long processBuID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long processPlantID = -1;
        try {
            String sqlStatement = "select STOP.STOP_ID, STOP.STOPNUMBER, STOP.SERVICES, "
                    + "STOP.STATUS, STOP.ROUTESTOP_ID, ROUTESTOP.SOILTICKETS, STOP.ROUTECONTROL_ID, "
                    + "ROUTECONTROL.POCKETPCSTATUS, ROUTECONTROL.INVOICESGENERATED, ROUTE.ROUTE_ID, "
                    + "ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION, ROUTE.PACKINGDEADLINE "
                    + "from STOP left outer join ROUTESTOP on ROUTESTOP.ROUTESTOP_ID = STOP.ROUTESTOP_ID, "
                    + "ROUTECONTROL, ROUTE where STOP.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID and "
                    + "ROUTECONTROL.ROUTE_ID = ROUTE.ROUTE_ID and ROUTECONTROL.DRIVINGDATE = ? and STOP.CUSTOMER_LINK_ID = ? "
                    + (checkRouteStop ? "and nvl(STOP.ROUTESTOP_ID, 0) = 0 " : "") + "and ((STOP.STATUS = 0) or (STOP.STATUS = 3))";

            if (deliveryPointID > 0) {
                sqlStatement += " and ( nvl(stop.deliverypoint_id, 0) = 0 or  stop.deliverypoint_id = ? ) ";
            }
            if (processBuID > 0) {
                // The plant filter applies only when the business unit maps to a plant ID above 0.
                processPlantID = pdBusinessUnit.getPlantIdForBusinessUnitId(processBuID);
            }
            if (processPlantID > 0) {
                sqlStatement += " and route.plant_id = ? ";
            }

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;//columnIndex
            stmt.setDate(idx++, drivingDate);
            stmt.setLong(idx++, customerID);
            if (deliveryPointID > 0) {
                stmt.setLong(idx++, deliveryPointID);
            }
            if (processPlantID > 0) {
                stmt.setLong(idx++, processPlantID);
            }
            rs = stmt.executeQuery();
            // Only the first matching row is returned, and the query has no order.
            if (!rs.next()) {
                return null;
            }
            idx = 1;//STOP.STOP_ID
            Stop stop = new Stop(rs.getLong(idx++));
            stop.setStopNumber(rs.getInt(idx++));		//STOP.STOPNUMBER
            stop.setServices(rs.getInt(idx++));	//STOP.SERVICES
            stop.setStatus(rs.getInt(idx++));		//STOP.STATUS
            //ROUTESTOP
            long rtsId = rs.getLong(idx++);	//STOP.ROUTESTOP_ID
            RouteStop rts;
            // A null ROUTESTOP_ID becomes a RouteStop with ID -1, so callers never get a null
            // route stop here.
            if (rs.wasNull()) {
                rts = new RouteStop(-1);
            } else {
                rts = new RouteStop(rtsId);
            }
            rts.setSoilTickets(rs.getInt(idx++));//ROUTESTOP.SOILTICKETS
            stop.setRouteStop(rts);
            //ROUTECONTROL
            stop.setRouteControl(new RouteControl(rs.getLong(idx++)));	//STOP.ROUTECONTROL_ID
            stop.getRouteControl().setPocketPCStatus(rs.getInt(idx++)); //ROUTECONTROL.POCKETPCSTATUS
            stop.getRouteControl().setInvoicesGenStatus(rs.getInt(idx++)); //ROUTECONTROL.INVOICESGENERATED
            //ROUTECONTROL.ROUTE
            Route route = new Route(rs.getLong(idx++));
            route.setRouteNumber(rs.getInt(idx++));
            route.setDescription(rs.getString(idx++));
            route.setPackingDeadLine(rs.getTime(idx++));
            stop.getRouteControl().setRoute(route);

            return stop;

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }



  /**
   * Returns route and stop numbers of a customer's stops on one driving date for a plant. The
   * result is ordered by route number, then stop number.
   */
  @Override
  public ArrayList<RouteStop> getStopListOfCustomerAndDeliveryPoint(long processingPlantId, long routeId, long customerId, java.sql.Date date, long deliverypointId)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<RouteStop> al = null;

    try {
      String sqlStatement =
          "SELECT s.stopnumber, r.route_id, r.routenumber \n" +
          "FROM routecontrol rc, route r, \n" +
          "     STOP s \n" +
          "WHERE s.routecontrol_id = rc.routecontrol_id \n" +
          "      AND rc.route_id = r.route_id \n";

      // A route id of zero or less means all routes of the plant. The parameters below are bound
      // in the same order as these optional clauses.
      if (routeId > 0) {
        sqlStatement += "      AND r.route_id = ? \n";
      }

      sqlStatement +=
          "      AND rc.drivingdate = ? \n" +
          "      AND s.customer_link_id = ? \n" +
          "      AND s.status IN (?, ?) \n";

      // A delivery point id of zero or less matches only stops without a delivery point, not all
      // delivery points.
      if (deliverypointId > 0) {
        sqlStatement += "      AND s.deliverypoint_id = ? \n";
      }else{
        sqlStatement += "      AND s.deliverypoint_id IS NULL \n";
      }
      
      sqlStatement +=
          "      AND r.plant_id = ? \n" +
          "ORDER BY r.routenumber, s.stopnumber";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      if (routeId > 0) {
        stmt.setLong(idx++, routeId);
      }
      stmt.setDate(idx++, date);
      stmt.setLong(idx++, customerId);
      // Only statuses 0 and 3 are included.
      stmt.setInt(idx++, 0);
      stmt.setInt(idx++, 3);
      if (deliverypointId > 0) {
        stmt.setLong(idx++, deliverypointId);
      }
      stmt.setLong(idx++, processingPlantId);
      RouteStop routeStop = null;

      // Execute the statement
      rs = stmt.executeQuery();
      al = new ArrayList<RouteStop>(rs.getFetchSize());
      while (rs.next()) {
        idx = 1;
        routeStop = new RouteStop();

        routeStop.setStopNumber(rs.getInt(idx++));
        routeStop.setRoute(new Route(rs.getLong(idx++)));
        routeStop.getRoute().setRouteNumber(rs.getInt(idx++));
        al.add(routeStop);
      }
    } catch (Exception e) {
      al = null;
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return al;
  }

  /**
   * Get the Stops for the customer on routes of a plant.
   * @return ArrayList containing the Stops for the customer and the plant
   * @param plantID identification of the plant
   * @param customerID identification of the customer
   */
  @Override
  public ArrayList getStopsForCustomerAndPlant(long customerID, long plantID) throws
       ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList stops = new ArrayList();

    try {

      String sqlStatement =
          "select S.STOP_ID, RC.ROUTECONTROL_ID, S.STOPNUMBER, " +
          "RC.PACKINGSTATUS, S.ROUTESTOP_ID, S.STATUS " +
          "from STOP S, ROUTECONTROL RC, ROUTE R " +
          " where S.CUSTOMER_LINK_ID = ? " +
          "AND S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID " +
          "AND RC.ROUTE_ID = R.ROUTE_ID " +
          "AND R.PLANT_ID = ? " +
          "order by S.STATUS desc ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setLong(2, plantID);

      Stop stop;
      long routeStopID;
      // Execute the statement
      for (rs = stmt.executeQuery(); rs.next(); ) {
        stop = new Stop(rs.getLong(1));
        stop.setRouteControl(new RouteControl(rs.getLong(2)));
        stop.setStopNumber(rs.getInt(3));
        stop.getRouteControl().setPackingstatus(rs.getInt(4));
        routeStopID = rs.getLong(5);
        // A null route stop id leaves the stop without a route stop. Without this check, getLong
        // would return 0 and create a route stop with that id.
        if (!rs.wasNull()) {
          stop.setRouteStop(new RouteStop(routeStopID));
        }
        else {
          stop.setRouteStop(null);
        }
        stop.setStatus(rs.getInt(6));
        stops.add(stop);
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
      stops = null;
    } finally {
      DbUtils.close(rs, stmt);
    }

    return stops;
  }

  /**
   * Get the first Stop of the CustomerID and CostCenterID on the RouteControlID if exist
   * @return Stop
   * @param costCenterID CostCenterID
   * @param customerID CustomerID
   * @param routeControlID RouteControlID
   */
  @Override
  public Stop getFirstStopForCostCenter(long customerID, long costCenterID, long
                                        routeControlID) throws
       ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = "";
    ResultSet rs = null;
    Stop stop;
    long routeStopID;
    try {

    sqlStatement =
"select STOP.STOP_ID, STOP.ROUTESTOP_ID, STOP.STOPNUMBER " +
"FROM STOP, ROUTESTOP RS, DISTRIBUTIONPOINT DIP, DELIVERYPOINT DP " +
"WHERE STOP.CUSTOMER_LINK_ID = ? AND STOP.ROUTECONTROL_ID = ? AND" +
"       STOP.ROUTESTOP_ID = RS.ROUTESTOP_ID AND RS.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID AND" +
"       DIP.COSTCENTER_ID = ? AND DP.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID AND" +
"      ((STOP.STATUS = 0) or" +
"      (STOP.STATUS = 3)) ORDER BY DP.CODE, DIP.DISTRIBUTIONPOINTNUMBER\t";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setLong(2, routeControlID);
      stmt.setLong(3, costCenterID);
      // Execute the statement
      rs = stmt.executeQuery();
      // Fallback order: first, a stop whose route stop has a delivery point in the cost centre,
      // taking the first by delivery point code and distribution point number. If none, a stop
      // whose route stop has no delivery point. If none, a stop with no route stop at all. Each
      // step closes the previous statement before reusing the variable.
      if (!rs.next()) {
    	  stmt.close();
    	  sqlStatement =
"select STOP.STOP_ID, STOP.ROUTESTOP_ID, STOP.STOPNUMBER " +
"from STOP, ROUTESTOP RS where STOP.CUSTOMER_LINK_ID = ? and STOP.ROUTECONTROL_ID = ? " +
"and STOP.ROUTESTOP_ID = RS.ROUTESTOP_ID AND nvl(RS.DELIVERYPOINT_ID, 0) = 0 " +
"AND ((STOP.STATUS = 0) or  (STOP.STATUS = 3)) ";
    	  stmt = con.prepareStatement(sqlStatement);
          stmt.setLong(1, customerID);
          stmt.setLong(2, routeControlID);
          // Execute the statement
          rs = stmt.executeQuery();
          if (!rs.next()) {
        	  stmt.close();
        	  sqlStatement =
"select STOP.STOP_ID, STOP.ROUTESTOP_ID, STOP.STOPNUMBER " +
"from STOP where STOP.CUSTOMER_LINK_ID = ? and STOP.ROUTECONTROL_ID = ? and " +
"nvl(STOP.ROUTESTOP_ID, 0) = 0 AND ((STOP.STATUS = 0) or  (STOP.STATUS = 3)) ";
              stmt = con.prepareStatement(sqlStatement);
              stmt.setLong(1, customerID);
              stmt.setLong(2, routeControlID);
              // Execute the statement
              rs = stmt.executeQuery();
              // None of the three queries found a stop, so null is returned. The finally block
              // still closes the last result set and statement.
              if (!rs.next())
           	     return null;
          }
      }
          // Only the first row of whichever query matched is used.
          stop = new Stop(rs.getLong(1));
          routeStopID = rs.getLong(2);
          if (!rs.wasNull()) {
            stop.setRouteStop(new RouteStop(routeStopID));
          }
          stop.setStopNumber(rs.getInt(3));
          return stop;
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Convenience overload that loads every eligible stop of the route control without an id filter.
   */
  @Override
  public ArrayList getStopsForASCIIOrderForm(long routeControlID,long langaugeID, int sortOrder)
      throws ServerArchipelException {
    return getStopsForASCIIOrderForm(routeControlID, langaugeID, sortOrder, null);
  }

  @Override
  public ArrayList getStopsForASCIIOrderForm(long routeControlID,long langaugeID, int sortOrder, ArrayList stopIDs)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    ArrayList al = null;

    try {

      String inClause = "";
      // Builds an IN list by appending each id as a number, so every element must be a Long. A
      // null or empty list leaves the filter out and returns all stops of the route control.
      if (stopIDs != null && !stopIDs.isEmpty()){
           inClause = " and s.stop_id in ( ";
           StringBuilder sb = new StringBuilder("");
           for (int i = 0; i < stopIDs.size(); i++) {
             sb.append(
                 ( ( (Long) stopIDs.get(i)).longValue() +
                  (i == ( (ArrayList) stopIDs).size() - 1 ? " " : ", ")));
           }
           inClause = inClause + sb.toString() + " ) ";
         }

      String sqlStatement =
          "SELECT "+
          "s.stop_id, RC.ROUTECONTROL_ID, RC.DRIVINGDATE, "+

          "        s.stopnumber, s.routelistinstructions, s.deliverypoint_id," +" "+
          "       R1.ROUTE_ID, R1.ROUTENUMBER, R1.DESCRIPTION," +" "+
          "       r1.driver_id, drv.employeenumber, drv.name," +" "+
          "       r1.depot_id, dpt.code, dpt.description," +" "+
          "       cust.customer_id, cust.customernumber, cust.name, cust.visitaddress_id, cust.LEGACYCUSTOMERNUMBER" + ", " +
          "       RS.ROUTESTOP_ID, rs.stopnumber, rs.routelistinstructions" +" "+
          "       , rs.deliverypoint_id, dp.code, dp.description, dp.deliveryaddress_id" +" "+
          "       , RR.ROUTE_ID, RR.PLANT_ID, RR.DRIVINGDAY_ID, RR.ROUTENUMBER, RR.DESCRIPTION" +" "+
          "       , RDAY.DAYNUMBER, (SELECT RDAYDESC.CODE FROM DAY_DESC RDAYDESC " +
          "                                  WHERE RDAYDESC.DAY_ID = RDAY.DAY_ID AND RDAYDESC.LANGUAGE_ID = ?) RDAY_CODE" +" "+
          "       , RR.DRIVER_ID, RDRV.EMPLOYEENUMBER, RDRV.NAME, \t\t\t\t" +

          getCFsDescriptionSubSelect("RR.PACKINGDAY_ID", "DAY") +
          ", RR.PACKINGDEADLINE "+

          "FROM ROUTECONTROL RC, CUSTOMER CUST, COMMUNICATIONMETHOD CM" +" "+
          "     ,ROUTE R1 left outer join employee drv on drv.employee_id = r1.driver_id" +" "+
          "             left outer join depot dpt on dpt.depot_id = R1.depot_id" +" "+
          "      ,STOP S" +" "+
          "           LEFT OUTER JOIN (ROUTESTOP RS" +" "+
          "                JOIN (ROUTE RR" +" "+
          "                     JOIN DAY RDAY ON RDAY.DAY_ID = RR.DRIVINGDAY_ID" +" "+
          "                    left outer join employee rdrv on rdrv.employee_id = rr.driver_id)"+
          "               ON RR.ROUTE_ID = RS.RETURNROUTE_ID ) ON S.ROUTESTOP_ID = RS.ROUTESTOP_ID" +" "+
          "         left outer join deliverypoint dp" +" "+
          "                on dp.deliverypoint_id = s.deliverypoint_id" +" "+
          "WHERE S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID" +" "+
          "      and s.status <> 1 and s.status <>  2" +" "+
          "      AND S.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID" +" "+
          "      AND CM.COMMUNICATIONMETHOD_ID = CUST.COMMUNICATIONMETHOD_ID AND CM.CODE = 'ORDER' " +" "+
          "      AND RC.ROUTECONTROL_ID = ? " +" "+
          "      AND RC.ROUTE_ID = R1.ROUTE_ID " +
          inClause+" "+
          " ORDER BY S.STOPNUMBER ";
      // Sort order 1 sorts stop numbers ascending; any other value sorts them descending.
      if (sortOrder == 1) {
        sqlStatement += " asc ";
      }
      else {
        sqlStatement += " desc ";
      }

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      // The first two placeholders are the language for the day code sub-select and the language
      // used inside the packing day description sub-select. The route control id follows them.
      stmt.setLong(idx++, langaugeID);
      stmt.setLong(idx++, langaugeID);
      stmt.setLong(idx++, routeControlID);

      // Execute the statement
      rs = stmt.executeQuery();
      al = new ArrayList(rs.getFetchSize());
      int index;
      while (rs.next()) {
        index = 1;
        Stop stop = new Stop(rs.getLong(index++));
        stop.setRouteControl(new RouteControl(rs.getLong(index++)));
        stop.getRouteControl().setDrivingDate(rs.getDate(index++));

        stop.setStopNumber(rs.getInt(index++));
        stop.setRouteListInstructions(getStrFromReader(rs.getCharacterStream( index++)));

        long id = rs.getLong(index++);
        if (!rs.wasNull()) {
          stop.setDeliveryPoint(new DeliveryPoint(id));
        }

        stop.getRouteControl().setRoute(new Route(rs.getLong(index++)));
        stop.getRouteControl().getRoute().setRouteNumber(rs.getInt(index++));
        stop.getRouteControl().getRoute().setDescription(rs.getString(index++));

        id = rs.getLong(index++);
        if (!rs.wasNull()) {
          stop.getRouteControl().getRoute().setDriver(new Employee(id));
          stop.getRouteControl().getRoute().getDriver().setEmployeeNumber(rs.getLong(index++));
          stop.getRouteControl().getRoute().getDriver().setName(rs.getString(index++));
        } else {
          // The driver columns are null when there is no driver. The index skips the employee
          // number and name so later columns stay aligned.
          stop.getRouteControl().getRoute().setDriver(null);
          index++;
          index++;
        }

        id = rs.getLong(index++);
        if (!rs.wasNull()) {
          stop.getRouteControl().getRoute().setDepot(new Depot(id));
          stop.getRouteControl().getRoute().getDepot().setCode(rs.getString(index++));
          stop.getRouteControl().getRoute().getDepot().setDescription(rs.getString(index++));
        } else {
          // The depot columns are null when there is no depot. The index skips code and
          // description.
          stop.getRouteControl().getRoute().setDepot(null);
          index++;
          index++;
        }

        stop.setCustomer(new Customer(rs.getLong(index++)));
        stop.getCustomer().setNumber(rs.getLong(index++));
        stop.getCustomer().setName(rs.getString(index++));
        stop.getCustomer().setVisitAddress(new Address(rs.getLong(index++)));
        stop.getCustomer().setLegacyCustomerNumber(rs.getString(index++));

        id = rs.getLong(index++);
        if (!rs.wasNull()) {
          stop.setRouteStop(new RouteStop(id));
          stop.getRouteStop().setStopNumber(rs.getInt(index++));
          stop.getRouteStop().setRoutListInstructions(getStrFromReader(rs.getCharacterStream( index++)));

          id = rs.getLong(index++);
          if (!rs.wasNull()) {
            stop.getRouteStop().setDeliveryPoint(new DeliveryPoint(id));
          } else {
            stop.getRouteStop().setDeliveryPoint(null);
          }

          // The delivery point code, description and address columns come from the join on the
          // stop's own delivery point, so they are attached to the stop, not the route stop. They
          // are read only inside this branch, so a stop without a route stop never gets them.
          if (stop.getDeliveryPoint() != null){
              stop.getDeliveryPoint().setCode(rs.getString(index++));
              stop.getDeliveryPoint().setDescription(rs.getString(index++));
              stop.getDeliveryPoint().setDeliveryAddress(new Address(rs.getLong(index++)));
          }else{
              index++;
              index++;
              index++;
          }

          id = rs.getLong(index++);
          if (!rs.wasNull()) {
            stop.getRouteStop().setReturnRoute(new Route(id));
            stop.getRouteStop().getReturnRoute().setPlant(new Plant(rs.getLong(
                index++)));
            stop.getRouteStop().getReturnRoute().setDrivingDay(new Day(rs.getLong
                (index++)));

            stop.getRouteStop().getReturnRoute().setRouteNumber(rs.getInt(index++));
            stop.getRouteStop().getReturnRoute().setDescription(rs.getString(index++));

            stop.getRouteStop().getReturnRoute().getDrivingDay().setDayNumber(rs.getByte(index++));
            stop.getRouteStop().getReturnRoute().getDrivingDay().addCode(new DescriptionObject('X', new Language(langaugeID), rs.getString(index++)));

            id = rs.getLong(index++);
            if (!rs.wasNull()){
                stop.getRouteStop().getReturnRoute().setDriver(new Employee(id));
                stop.getRouteStop().getReturnRoute().getDriver().setEmployeeNumber(rs.getLong(index++));
                stop.getRouteStop().getReturnRoute().getDriver().setName(rs.getString(index++));
            }else{
                // The return route has no driver, so the index skips its employee number and name.
                stop.getRouteStop().getReturnRoute().setDriver(null);
                index++;
                index++;
            }
          }else{
              stop.getRouteStop().setReturnRoute(null);
              // Skips the nine return-route columns: plant, driving day, route number,
              // description, day number, day code, driver id, employee number and driver name.
              index += 9;
            }
        }else{
            stop.setRouteStop(null);
              // Skips the fourteen route-stop columns: route stop id, stop number, instructions,
              // three delivery point fields plus its id, and the nine return-route columns.
              index += 14;
        }

        // The packing day description and deadline are the last two columns. They are read only
        // when a return route exists; otherwise the index moves past both.
        if (stop.getRouteStop() != null && stop.getRouteStop().getReturnRoute() != null){
            stop.getRouteStop().getReturnRoute().setPackingDay(new Day());
            stop.getRouteStop().getReturnRoute().getPackingDay().addDescription(new DescriptionObject('X', new Language(langaugeID), rs.getString(index++)));
            stop.getRouteStop().getReturnRoute().setPackingDeadLine(rs.getTime(index++));
        }else{
            index++;
            index++;
        }

        al.add(stop);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
        DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Get the Stops for the customer with specific deliveryFee <I>in</I> the specified timespan.
   * @param customerID identification of the customer
   * @param deliveryFee 0 for stops with no deliveryfee, 1 for stops that have chargedeliveryfee is true
   * @param fromDate start of timespan
   * @param toDate end of timespan
   * @return ArrayList containing the Stops for the customer
   */
  @Override
  public ArrayList getStopsForCustomer(long customerID, int deliveryFee, Date fromDate, Date toDate) throws
       ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    ArrayList al = null;

    try {
      // BETWEEN includes both the start and the end date. Only stops with status 0 or 3 are
      // returned.
      String sqlStatement =
          "SELECT STOP.STOP_ID, RC.ROUTECONTROL_ID, RC.DRIVINGDATE \n" +
          "  FROM ROUTECONTROL RC, STOP \n" +
          " WHERE RC.DRIVINGDATE BETWEEN ? AND ? " +
          "   AND RC.ROUTECONTROL_ID = STOP.ROUTECONTROL_ID \n" +
          "   AND STOP.STATUS IN (?, ?) AND STOP.CUSTOMER_LINK_ID = ? " +
          "AND STOP.CHARGEDELIVERYFEE = ? ";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setDate(idx++, fromDate);
      stmt.setDate(idx++, toDate);
      stmt.setInt(idx++, 0);
      stmt.setInt(idx++, 3);
      stmt.setLong(idx++, customerID);
      // Compared directly with the charge delivery fee column, so the values 0 and 1 must match
      // how that column is stored.
      stmt.setInt(idx++, deliveryFee);

      // Execute the statement
      rs = stmt.executeQuery();

      al = new ArrayList(rs.getFetchSize());
      int index;
      while (rs.next()) {
        index = 1;
        Stop stop = new Stop(rs.getLong(index++));
        stop.setRouteControl(new RouteControl(rs.getLong(index++)));
        stop.getRouteControl().setDrivingDate(rs.getDate(index++));
        al.add(stop);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
        DbUtils.close(rs, stmt);
    }
    return al;
  }


    @Override
    public List<Stop> getStopsForCustomerInRouteControl(long customerID, long routeControlID,
            boolean firstRecordOnly, boolean allStops)
            throws ServerArchipelException {
		
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<Stop> stops = new ArrayList<>();

        try {
            String sqlStatement =
                    "select S.STOP_ID,\r\n"
                    + "       S.ROUTESTOP_ID,\r\n"
                    + "       S.STOPNUMBER,\r\n"
                    + "       C.CUSTOMERNUMBER,\r\n"
                    + "       C.NAME,\r\n"
                    + "       C.VISITADDRESS_ID,\r\n"
                    + "       VISITADDRESS.STREET,\r\n"
                    + "       VISITADDRESS.CITY,\r\n"
                    + "       VISITADDRESS.STREET2,\r\n"
                    + "       C.EXTRANAME1,\r\n"
                    + "\t\t\t\tS.STATUS\r\n"
                    + "  from STOP S, CUSTOMER C, ADDRESS VISITADDRESS\r\n"
                    + " where S.CUSTOMER_LINK_ID = C.CUSTOMER_ID\r\n"
                    + "   and C.CUSTOMER_ID = ?\r\n"
                    + "   and S.ROUTECONTROL_ID = ?\r\n"
                    + "   and C.VISITADDRESS_ID = VISITADDRESS.ADDRESS_ID\r\n"
                    + ((allStops) ? "" : "   and (S.STATUS = ? or S.STATUS = ?)\r\n")
                    + " order by S.STOPNUMBER";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, routeControlID);
            if (!allStops) {
                stmt.setInt(index++, 0);
                stmt.setInt(index, 3);
            }
            rs = stmt.executeQuery();

            while (rs.next()) {
                index = 1;
                Stop stop = new Stop(rs.getLong(index++));
                long routeStopID = rs.getLong(index++);

                if (!rs.wasNull()) {
                    stop.setRouteStop(new RouteStop(routeStopID));
                }

                stop.setStopNumber(rs.getInt(index++));
                stop.setCustomer(new Customer(customerID));
                stop.getCustomer().setNumber(rs.getLong(index++));
                stop.getCustomer().setName(rs.getString(index++));
                stop.getCustomer().setVisitAddress(new Address(rs.getLong(index++)));
                stop.getCustomer().getVisitAddress().setStreet(rs.getString(index++));
                stop.getCustomer().getVisitAddress().setCity(rs.getString(index++));
                stop.getCustomer().getVisitAddress().setStreet2(rs.getString(index++));
                stop.getCustomer().setExtraname1(rs.getString(index++));
                stop.setStatus(rs.getInt(index));

                stops.add(stop);

                if (firstRecordOnly) {
                    break;
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return stops;
    }

    @Override
    public List<Stop> getStopsForCustomerInRouteControl(long customerID, long routeControlID,
            boolean firstRecordOnly)
            throws ServerArchipelException {
		
        return getStopsForCustomerInRouteControl(customerID, routeControlID, firstRecordOnly, false);
    }

    @Override
    public Stop getFirstStopForDeliveryPoint(long customerID, long routeControlID, long deliveryPointID)
            throws ServerArchipelException {
		
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement =
                    "select S.STOP_ID,\r\n"
                    + "       S.ROUTESTOP_ID,\r\n"
                    + "       S.STOPNUMBER,\r\n"
                    + "       C.CUSTOMERNUMBER,\r\n"
                    + "       C.NAME,\r\n"
                    + "       C.VISITADDRESS_ID,\r\n"
                    + "       VISITADDRESS.STREET,\r\n"
                    + "       VISITADDRESS.CITY,\r\n"
                    + "       VISITADDRESS.STREET2,\r\n"
                    + "       C.EXTRANAME1,\r\n"
                    + "       S.STATUS\r\n"
                    + "  from STOP S, ADDRESS VISITADDRESS, CUSTOMER C\r\n"
                    + " where S.CUSTOMER_LINK_ID = C.CUSTOMER_ID\r\n"
                    + "   and C.CUSTOMER_ID = ?\r\n"
                    + "   and S.ROUTECONTROL_ID = ?\r\n"
                    + "   and C.VISITADDRESS_ID = VISITADDRESS.ADDRESS_ID\r\n"
                    + "   and S.DELIVERYPOINT_ID = ?\r\n"
                    + "   and (S.STATUS = ? or S.STATUS = ?)\r\n"
                    + " order by S.STOPNUMBER";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, routeControlID);
            stmt.setLong(index++, deliveryPointID);
            stmt.setInt(index++, 0);
            stmt.setInt(index, 3);

            rs = stmt.executeQuery();

            if (rs.next()) {
                index = 1;
                Stop stop = new Stop(rs.getLong(index++));
                long routeStopID = rs.getLong(index++);

                if (!rs.wasNull()) {
                    stop.setRouteStop(new RouteStop(routeStopID));
                }

                stop.setStopNumber(rs.getInt(index++));
                stop.setCustomer(new Customer(customerID));
                stop.getCustomer().setNumber(rs.getLong(index++));
                stop.getCustomer().setName(rs.getString(index++));
                stop.getCustomer().setVisitAddress(new Address(rs.getLong(index++)));
                stop.getCustomer().getVisitAddress().setStreet(rs.getString(index++));
                stop.getCustomer().getVisitAddress().setCity(rs.getString(index++));
                stop.getCustomer().getVisitAddress().setStreet2(rs.getString(index++));
                stop.getCustomer().setExtraname1(rs.getString(index++));
                stop.setStatus(rs.getInt(index));

                return stop;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return null;
    }

@Override
public void setStopsInactive(ProxyCallbackProgressListener proxyPL, Customer customer, Date inactiveDate)
            throws SQLException {
		
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
        long sysUserID = getSession().getSysUserProfile().getID();

        try {
            stmt =
                    con.prepareStatement(
                    "update (select s.status, s.systemuser_id, s.timestamp\n"
                    + "\t\t\t\tfrom stop s, routecontrol rc\n"
                    + "      \twhere s.routecontrol_id = rc.routecontrol_id and\n"
                    + "      \t\t\t\ts.customer_link_id = ? and\n"
                    + "      \t\t\t\ts.status = ? and\n"
                    + "      \t\t\t\trc.drivingdate > ? and\n"
                    + "\t     \t\t\t\trc.packingstatus in (?, ?))\n"
                    + "set status = ?, systemuser_id = ?, timestamp = ?");

            int i = 1;
            stmt.setLong(i++, customer.getID());
            stmt.setInt(i++, 0);
            stmt.setDate(i++, inactiveDate);
            stmt.setInt(i++, 1);
            stmt.setInt(i++, 2);
            stmt.setInt(i++, 4);
            stmt.setLong(i++, sysUserID);
            stmt.setTimestamp(i++, timeStamp);

            stmt.execute();

            proxyPL.incrementBar();
            
        } finally {
            DbUtils.close(stmt);
        }
    }
  @Override
  public ArrayList getAllStopsForExternalRouteOptimization(Date drivingDate, 
            int minRouteNumber, int maxRouteNumber, boolean allRoutes, long plantID)
            throws ServerArchipelException {
		
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList stops = new  ArrayList();
        
        try {
            String sqlStatement =
                    "SELECT s.stop_id, rc.routecontrol_id, rc.drivingdate, rc.plant_id, pl.code, \n" +
                    "        A.ROUTE_ID, A.ROUTENUMBER, A.DESCRIPTION, A.DEPOT_ID, a.drivingday_id, \n" +
                    "        s.stopnumber, s.routelistinstructions, \n" +
                    "        s.customer_link_id, c.customernumber, c.name, c.extraname1, c.dateinactive, c.remark, c.phoneno, c.visitaddress_id, \n" +
                    "        c.debtor_id, d.name, d.extraname1, \n" +
                    "        c.marketsegment_id, m.code, \n" +
                    "        rs.routestop_id, rs.returnroute_id, rr.routenumber, \n" +
                    "        dp.deliverypoint_id, dp.code, dp.description, dp.deliveryaddress_id, \n" +
                    "        (select dep.departmentnumber from department dep \n" +
                    "         where dep.customer_id=c.customer_id and rownum<=1), \n" +
                    "         (select dep.description from department dep \n" +
                    "         where dep.customer_id=c.customer_id and rownum<=1), \n" +
                    "        e.employee_id,e.name,  \n" +
                    "         cp.contactperson_id, cp.name, cp.phone \n" +
                    "FROM ROUTE A, ROUTECONTROL rc, plant pl \n" +
                    "      , STOP s left outer join routestop rs \n" +
                    "                    join route rr \n" +
                    "                      on rs.returnroute_id = rr.route_id \n" +
                    "                on s.routestop_id = rs.routestop_id \n" +
                    "                left outer join deliverypoint dp \n" +
                    "                      on dp.deliverypoint_id = s.deliverypoint_id \n" +
                    "                         left outer join contactperson cp \n" +
                    "                           on s.contactperson_id = cp.contactperson_id \n" +
                    "      , customer c left outer join employee e on c.serviceemployee_id=e.employee_id, marketsegment m, customer d \n" +
                    " WHERE rc.plant_id = ? \n" +
                    "       and rc.plant_id = pl.plant_id \n" +
                    "       and rc.OptimizingStatus = 0 \n" +
                    "       and (rc.packingstatus = ? or rc.packingstatus = ? or rc.packingstatus = ?)\n" +
                    "       and rc.drivingdate = ? \n" +
                    "       and rc.ROUTE_ID = A.ROUTE_ID \n " +
                    ((allRoutes) ? " " : "      and a.routenumber >= ? and a.routenumber <= ? \n ") +
                    "      and s.routecontrol_id = rc.routecontrol_id \n" +
                    "       and s.customer_link_id = c.customer_id \n" +
                    "       and s.status in (0, 3, 4) \n" +
                    "       and c.marketsegment_id = m.marketsegment_id \n"+
                    "       and c.debtor_id = d.customer_id \n"+
                    "  order by A.ROUTENUMBER, s.stopnumber ";
            
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, plantID);
            stmt.setLong(idx++, 2L);
            stmt.setLong(idx++, 3L);
            stmt.setLong(idx++, 4L);
            stmt.setDate(idx++, drivingDate);
            if(!allRoutes) {
                stmt.setInt(idx++, minRouteNumber);
                stmt.setInt(idx++, maxRouteNumber);
            }
            
            Stop stop = null;
            long id = -1;

            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                stop = new Stop(rs.getLong(idx++));
                stop.setRouteControl(new RouteControl(rs.getLong(idx++)));
                stop.getRouteControl().setDrivingDate(rs.getDate(idx++));
                stop.getRouteControl().setPlant(new Plant(rs.getLong(idx++)));
                stop.getRouteControl().getPlant().setCode(rs.getString(idx++));
                stop.getRouteControl().setDrivingDate(drivingDate);
                stop.getRouteControl().setRoute(new Route(rs.getLong(idx++)));
                stop.getRouteControl().getRoute().setRouteNumber(rs.getInt(idx++));
                stop.getRouteControl().getRoute().setDescription(rs.getString(idx++));
                stop.getRouteControl().getRoute().setDepot(new Depot(rs.getLong(idx++)));
                stop.getRouteControl().getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
                stop.setStopNumber(rs.getInt(idx++));
                stop.setRouteListInstructions(getStrFromReader(rs.getCharacterStream(idx++)));
                stop.setCustomer(new Customer(rs.getLong(idx++)));
                stop.getCustomer().setNumber(rs.getLong(idx++));
                stop.getCustomer().setName(rs.getString(idx++));
                stop.getCustomer().setExtraname1(rs.getString(idx++));
                stop.getCustomer().setDateInactive(rs.getDate(idx++));
                stop.getCustomer().setRemark(rs.getString(idx++));
                stop.getCustomer().setPhoneNo(rs.getString(idx++));
                stop.getCustomer().setVisitAddress(new Address(rs.getLong(idx++)));
                stop.getCustomer().setDebtor(new Debtor(rs.getLong(idx++)));
                stop.getCustomer().getDebtor().setName(rs.getString(idx++));
                stop.getCustomer().getDebtor().setExtraname1(rs.getString(idx++));
                stop.getCustomer().setMarketSegment(new MarketSegment(rs.getLong(idx++)));
                stop.getCustomer().getMarketSegment().setCode(rs.getString(idx++));
                
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    stop.setRouteStop(new RouteStop(id));
                    stop.getRouteStop().setReturnRoute(new Route(rs.getLong(idx++)));
                    stop.getRouteStop().getReturnRoute().setRouteNumber(rs.getInt(idx++));
                } else {
                    stop.setRouteStop(null);
                    idx++;
                    idx++;
                }
                
                id = rs.getLong(idx++);
                if(!rs.wasNull()){
                    stop.setDeliveryPoint(new DeliveryPoint(id));
                    stop.getDeliveryPoint().setCode(rs.getString(idx++));
                    stop.getDeliveryPoint().setDescription(rs.getString(idx++));
                    stop.getDeliveryPoint().setDeliveryAddress(new Address(rs.getLong(idx++)));
                } else {
                    idx++; idx++; idx++;
                }
                
                stop.getCustomer().setAllocationMethod(rs.getInt(idx++));
                stop.getCustomer().setExtraname2(rs.getString(idx++));
                
                id = rs.getLong(idx++);
                if(!rs.wasNull()){
                    stop.getCustomer().setServiceEmployee(new Employee(id));
                    stop.getCustomer().getServiceEmployee().setName(rs.getString(idx++));
                } else {
                    idx++;
                }
                                
                    
                stops.add(stop);
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        return stops;
    }
  
   @Override
   public Stop getStopForOptimizingStatusImport(long routeControlID, int stopNr)
            throws ServerArchipelException {
		
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Stop s = null;
        
        try {
            String sqlStatement =
                    "select s.stop_id \n" +
                    " from stop s \n" +
                    " where s.routecontrol_id = ? \n " +
                    "      and s.stopnumber = ? \n" +
                    "       and s.status <> ? \n" +
                    "       and s.status <> ? ";
            
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, routeControlID);
            stmt.setInt(idx++, stopNr);
            stmt.setInt(idx++, 1);
            stmt.setInt(idx++, 2);
            
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                s = new Stop(rs.getLong(idx++));
                loadInfo(s);
            }
          
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return s;
    }
     
     @Override
     public void updateStopForInscan(long customerID, long routeControlID, long deliveryPointID)
            throws ServerArchipelException {
		
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        ResultSet rs = null;
        
        ArrayList stops = new  ArrayList();

        try {
            String sqlStatement =
                    "select STOP.STOP_ID, STOP.ROUTESTOP_ID, STOP.STOPNUMBER, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME, STOP.deliverypoint_id FROM STOP, CUSTOMER WHERE STOP.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID and CUSTOMER.CUSTOMER_ID = ? AND       STOP.ROUTECONTROL_ID = ? AND nvl(STOP.INSCANSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') ";
            
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);
            stmt.setLong(2, routeControlID);
            
            rs = stmt.executeQuery();

            while (rs.next()) {
                Stop stop = new Stop(rs.getLong(1)); //STOP.STOP_ID
                long routeStopID = rs.getLong(2); //STOP.ROUTESTOP_ID

                if (!rs.wasNull()) {
                    stop.setRouteStop(new RouteStop(routeStopID));
                }

                stop.setStopNumber(rs.getInt(3)); // STOP.STOPNUMBER
                stop.setCustomer(new Customer(customerID));
                stop.getCustomer().setNumber(rs.getLong(4)); // CUSTOMER.CUSTOMERNUMBER
                stop.getCustomer().setName(rs.getString(5)); //CUSTOMER.NAME
                
                rs.getLong(6); //STOP.DELIVERYPOINT_ID
                // only stops without a delivery point are updated
                if (rs.wasNull()) {
                    stops.add(stop);
                }
            }
            //the loop through all the stops to be updated
            Iterator it;
            if(stops != null){
                it = stops.iterator();
                sqlStatement = "update stop set INSCANSTARTDATE = ? where STOP_ID = ?";
                stmt2 = con.prepareStatement(sqlStatement);
               
                 while (it.hasNext()) {
                    Stop stop = (Stop) it.next();
                   
                    stmt2.setObject(1, new Timestamp(System.currentTimeMillis()));
                    stmt2.setLong(2, stop.getID());
                    stmt2.executeUpdate();
                    
                }
                
                if(stmt2 != null)
                    stmt2.close();
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
                if(stmt2 != null)
                    stmt2.close();
            } catch (Exception sqle) {
                 ExceptionHandlerServer.handle(sqle);
            }
        }
        return;
    } 
     
    @Override
    public void updateStopsForCompleteSoilCount(long distributionPointID)
            throws ServerArchipelException {
		
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Stop> stops = new ArrayList<Stop>();
        
        Stop stop = null;
        
        try {
            String sqlStatement =
                    "select dp.deliverypoint_id, s.stop_id, s.deliverypoint_id \n" +
                    "from distributionpoint dp, department d, customer c, \n" +
                    "     stop s where dp.distributionpoint_id = ? \n" + 
                    "      and dp.department_id = d.department_id \n" +
                    "      and d.customer_id = c.customer_id \n" +
                    "      and s.status in (0, 3, 4) \n" +
                    "      and nvl(s.soilcountstartdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') \n" + 
                    "      and s.customer_link_id = c.customer_id ";
            
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, distributionPointID);
            
            rs = stmt.executeQuery();

            long delivPointID = -1;
            
            while (rs.next()) {
                delivPointID = rs.getLong(1); //DISTRIBUTIONPOINT.DELIVERYPOINT_ID
                
                stop = new Stop(rs.getLong(2)); //STOP.STOP_ID
                
                long id = rs.getLong(3); //STOP.DELIVERYPOINT_ID
                if(!rs.wasNull()){
                    if(delivPointID != id){
                        continue;
                    }
                }
                
                stops.add(stop);
            }
            
            if(!stops.isEmpty()) {
                
                DbUtils.close(rs, stmt);
                Iterator<Stop> it = stops.iterator();
                Date date = new Date(System.currentTimeMillis());
                
                sqlStatement = "update stop set soilcountstartdate = ?, systemuser_id = ?, timestamp = ? where STOP_ID = ?";
                stmt = con.prepareStatement(sqlStatement);   
            
                while (it.hasNext()) {
                    stop = it.next();
                    
                    stmt.setDate(1, date);
                    stmt.setLong(2, this.getSysUserID());
                    stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                    stmt.setLong(4, stop.getID());
                    //execute each update
                    stmt.executeUpdate();
                }
            }
          
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return;
    }


    @Override
    public ArrayList getStopsForVisits(final SelectionCriteria criteria,
            final StandardDelivery sd, final Customer customer, final long stopId) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        final ArrayList stops = new ArrayList();
        Stop stop = null;
        boolean loadInfoForOneStop = false;
        // A positive stopId loads that one stop by id and ignores sd and customer. Otherwise sd
        // and customer must be non-null, because they are dereferenced when binding.
        if (stopId > 0) {
            loadInfoForOneStop = true;
        }
        int filterForWeekNumberOfDrivingDate = -1;
        SelectionCriteria.ConditionObject co = null;
        if (criteria != null) {
            // The week number is removed from the criteria and added as its own clause with
            // getweeknumber, so the generic where-builder never sees it.
            co = criteria.getConditionForField("weekNumberOfDrivingDate");
        }
        if (co != null) {
            filterForWeekNumberOfDrivingDate = ((Integer) co.value).intValue();
            criteria.removeCondition(co);
        }
        try {
            String sqlStatement =
                "       select A.stop_id, A.stopnumber, \n" +
                                    "       A.arrivaltime, A.status,\n" +
                                    "       A.departuretime, A.travelminutes, A.visitminutes,\n" +
                                    "       A.routelistinstructions, A.chargedeliveryfee, A.containerno,\n" +
                                    "       A.soilcountstartdate, A.inscanstartdate, A.timestamp, A.systemuser_id,\n" +
                    // RouteControl
                                    "       rc.routecontrol_id, rc.drivingdate, \n" +
                    // Route
                                    "       r.route_id, r.routenumber, r.description, r.drivingday_id, " +
                    // Day
                                    "       (select day_desc.code from day_desc where day_desc.DAY_ID = day.DAY_ID\n" +
                                    "           and LANGUAGE_ID = ?), " +
                    // ProofOfVisitHistory
                                    "       povh.proofofvisithistory_id, povh.visitdatetime, povh.barcode, povh.scanned,\n" +
                    // hasContact
                                    "       (select min(c.contact_id) from contact c where c.stop_id = A.stop_id),\n" +
                    // Employee
                                    "       emp.employee_id, emp.employeenumber, emp.name,\n" +
                                    "       A.reasoncode_id, " +
                                    getCFsDescriptionSubSelect("REASONCODE.REASONCODE_ID", "reasoncode") +
                                    "       , r.active " +
                                    "  from stop A " +
                                    " left outer join proofofvisithistory povh on A.stop_id = povh.stop_id \n";
            // In customer mode the distribution point is a join condition, not a WHERE filter.
            // Stops without a matching proof-of-visit row are still returned, with that row empty.
            if (!loadInfoForOneStop)
                sqlStatement += "  and povh.distributionpoint_link_id = ? \n";
            sqlStatement +=
                    "  left outer join reasoncode on A.reasoncode_id = reasoncode.reasoncode_id\n" +
                    "  left outer join Deliverypoint dp on dp.deliverypoint_id =\n" +
                                    "                                      A.deliverypoint_id," +
            // Route
                                    "   route r, " +
            // RouteControl
                                    "routecontrol rc, " +
            // Day
                                    "day, \n" +
                    // DUMMY table for drivernumber calculation
                                    " (select rc2.routecontrol_ID, " +
                                    "              coalesce(" +
                                    "(select e.employee_id from employee e where e.plant_id = rc2.plant_id and e.employeenumber=rc2.drivernumber), " +
                                    "                       (select min(e.employee_id) from employee e where e.employeenumber=rc2.drivernumber), " +
                                    "                       (select r.driver_id from route r where r.route_id=rc2.route_id)) emp_id " +
                                    "       from routecontrol rc2 " +
                                    "      ) x " +
            // Employee
                                    "left outer join employee emp on x.emp_id = emp.employee_id " +
                                    " where A.status in (0, 3, 4) \n" +
                                    "   and A.routecontrol_id = rc.routecontrol_id \n" +
                                    "   and rc.route_id = r.route_id \n" +
                                    "    and x.routecontrol_id = rc.routecontrol_id ";
            // end DUMMY
            if (!loadInfoForOneStop)
                sqlStatement +=
                        " and A.customer_link_id = ? \n" +
                        " and ( nvl(A.deliverypoint_id, 0) = 0 " +
                        "or A.deliverypoint_id = ? ) \n";
            else
                sqlStatement += " and A.Stop_Id = ? \n";
            sqlStatement +=
                    " and r.DRIVINGDAY_ID = day.DAY_ID  \n ";
            final String sqlWhere = getSQLWhere(criteria);
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            // The value is joined into the SQL as text. Only -1, the default when no condition is
            // present, disables the filter.
            if (filterForWeekNumberOfDrivingDate > -1) {
                sqlStatement = sqlStatement.concat(" AND getweeknumber(rc.drivingdate)= " +
                        filterForWeekNumberOfDrivingDate);
            }
            sqlStatement = sqlStatement.concat(" order by " + "rc.drivingdate" +
                            ", r.routenumber" +
                            ", r.description "
            );
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, getSession().getCurrentLanguage().getID()); // day_desc.LANGUAGE_ID
            // The first parameter is the language of the day_desc sub-select. The second belongs
            // to the description sub-select from getCFsDescriptionSubSelect, which is placed
            // before any other '?' in the text.
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            // Bind order must follow the order of '?' in the SQL: distribution point in the join,
            // then customer, then delivery point. With a single stop, only the stop id is bound.
            if (!loadInfoForOneStop) {
                stmt.setLong(index++, sd.getDistributionPoint().getID()); // povh.distributionpoint_link_id =
                stmt.setLong(index++, customer.getID()); // A.customer_link_id
                stmt.setLong(index++, sd.getDistributionPoint().getDeliveryPoint().getID()); // A.deliverypoint_id
            } else
                stmt.setLong(index++, stopId);
            if (sqlWhere != null)
                doBindVariables(index, stmt, criteria);
            rs = stmt.executeQuery();
            while (rs.next()) {
                stop = new Stop();
                stop.setID(rs.getLong(1));
                stop.setStopNumber(rs.getInt(2));
                stop.setArrivalTime(rs.getTime(3));
                stop.setStatus(rs.getInt(4));
                stop.setDepartureTime(rs.getTime(5));
                stop.setTravelMinutes(rs.getInt(6));
                stop.setVisitMinutes(rs.getInt(7));
                stop.setRouteListInstructions(getStrFromReader(rs.getCharacterStream(8)));
                stop.setDeliveryFee(rs.getInt(9));
                stop.setContainerNumber(rs.getString(10));
                stop.setSoilCountStartDate(rs.getTimestamp(11));
                stop.setInscanStartDate(rs.getTimestamp(12));
                stop.setTimestamp(rs.getTimestamp(13));
                stop.setSystemUserID(rs.getLong(14));
                stop.setRouteControl(new RouteControl(rs.getLong(15)));
                stop.getRouteControl().setDrivingDate(rs.getDate(16));
                stop.getRouteControl().setRoute(new Route(rs.getLong(17)));
                stop.getRouteControl().getRoute().setRouteNumber(rs.getInt(18));
                stop.getRouteControl().getRoute().setDescription(rs.getString(19));
                stop.getRouteControl().getRoute().setDrivingDay(new Day(rs.getLong(20)));
                stop.getRouteControl().getRoute().getDrivingDay().addDescription(new DescriptionObject('X',
                        getSession().getCurrentLanguage(), rs.getString(21)));
                // Columns 22-25 are the proof-of-visit fields. When no proof-of-visit row joined,
                // the index jumps to 26, so the later reads stay aligned whichever branch runs.
                int idx = 22;
                long povh_id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    stop.setProofOfVisitHistory(new ProofOfVisitHistory(povh_id));
                    stop.getProofOfVisitHistory().setVisitDateTime(rs.getTimestamp(idx++));
                    stop.getProofOfVisitHistory().setBarcode(rs.getString(idx++));
                    stop.getProofOfVisitHistory().setScanned("Y".equals(rs.getString(idx++)));
                } else {
                    stop.setProofOfVisitHistory(null);
                    idx = 26;
                }
                long hasContact_id = rs.getLong(idx++);
                if (!rs.wasNull())
                    stop.setHasContact(true);
                else
                    stop.setHasContact(false);
                long emp_id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    stop.getRouteControl().setDriver(new Employee(emp_id));
                    stop.getRouteControl().getDriver().setEmployeeNumber(rs.getLong(idx++));
                    stop.getRouteControl().getDriver().setName(rs.getString(idx++));
                } else {
                    stop.getRouteControl().getRoute().setDriver(null);
                    // Skips the employee number and name columns so the reason code id is read
                    // from its own column. No driver is set on the route control in this branch.
                    idx += 2;
                }
                long reasonCode_id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    stop.setReasonCode(new ReasonCode(reasonCode_id));
                    stop.getReasonCode().addDescription(new DescriptionObject('X',
                            getSession().getCurrentLanguage(), rs.getString(idx++)));
                } else {
                    stop.setReasonCode(null);
                    // Skips the reason code description column so the final read still hits
                    // r.active.
                    idx++;
                }
                stop.getRouteControl().getRoute().setActive("Y".equalsIgnoreCase(rs.getString(idx++)));
                stops.add(stop);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return stops;
    }

    /**
     * Same as the full overload, with the distribution point filter turned on.
     */
    @Override
    public ArrayList getStatusFromStopsForDateField(final long distributionPointID,
            final long customerIDOfDistribPoint, final int year, final long processingBusinessUnitID)
            throws ServerArchipelException {
        return getStatusFromStopsForDateField(distributionPointID, customerIDOfDistribPoint, year, false,
                processingBusinessUnitID);
    }

    @Override
    public ArrayList getStatusFromStopsForDateField(final long distributionPointID,
            final long customerIDOfDistribPoint, final int year, final boolean checkStopsWihtoutDistributionPoint,
            final long processingBusinessUnitID) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        final ArrayList stops = new ArrayList();
        try {
            String sqlStatement = "  select rc.routecontrol_id, rc.drivingdate, rc.originaldrivingdate, " +
                                    "s.stop_id, s.status, " +
                                    "s.routestop_id, " +
                                    "rs.Dateactive," +
                                    "rs.Dateinactive " +
                    //Stop
                                    "  from stop s " +
                                    " left outer join routestop rs on s.routestop_id = rs.routestop_id, " +
                    //Route Control
                                    " routecontrol rc ";
            // With the flag set, the distribution point table and its delivery point filter are
            // left out, and only customer, year and plant limit the stops.
            if (!checkStopsWihtoutDistributionPoint)
                sqlStatement += ", distributionpoint dp ";
            sqlStatement += " " +
                            " where " +
                            "  s.routecontrol_id = rc.routecontrol_id ";
            if (!checkStopsWihtoutDistributionPoint)
                sqlStatement +=
                        "  and dp.distributionpoint_id = ? ";
            // The year filter and the window from 31 days before today apply together. For
            // example, year 2023 asked for today returns only the driving dates from a month ago
            // onward that fall in 2023.
            sqlStatement +=
                            "  and rc.drivingdate >= (trunc(sysdate) - 31) " +
                            "  and year(rc.drivingdate) = ? " +
                            "  and s.customer_link_id = ? ";
            if (!checkStopsWihtoutDistributionPoint)
                sqlStatement += "                                            and (  nvl(s.deliverypoint_id, 0) = 0" +
                                "                                               or\n" +
                                "                                              s.deliverypoint_id = dp.deliverypoint_id" +
                                "                                             ) ";
            sqlStatement += " and rc.plant_id = ? ";
            sqlStatement += " order by rc.drivingdate, s.status ";
            // within a day, stops with status 1 or 2 sort first
            if (checkStopsWihtoutDistributionPoint)
                sqlStatement += ", decode (s.status,1, 999," +
                                "2, 999, s.status) desc";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            if (!checkStopsWihtoutDistributionPoint)
                stmt.setLong(index++, distributionPointID); // dp.
            // DISTRIBUTIONPOINT_ID
            stmt.setInt(index++, year); // year(rc.DRIVINGDATE)
            stmt.setLong(index++, customerIDOfDistribPoint); // s.customer_link_id
            // A positive business unit id chooses the plant bound to rc.plant_id. Otherwise the
            // plant of the session's business unit is used.
            if (processingBusinessUnitID > 0)
                stmt.setLong(index++, processingBusinessUnitID);
            else
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());// rc.PLANT_ID
            rs = stmt.executeQuery();
            RouteControl rc = null;
            Stop stop = null;
            while (rs.next()) {
                // Route Control
                int idx = 1;
                rc = new RouteControl(rs.getLong(idx++));
                java.sql.Date drivingDate = rs.getDate(idx++);
                rc.setDrivingDate(drivingDate);
                rc.setOriginalDrivingDate(rs.getDate(idx++));
                // Stop
                stop = new Stop(rs.getLong(idx++));
                stop.setRouteControl(rc);
                stop.setStatus(rs.getInt(idx++));
                long id = rs.getLong(idx++);
                // Active and inactive dates are read only when a route stop is linked. The route
                // stop is kept only if the driving date is on or after the active date and before
                // the inactive date.
                if (!rs.wasNull()) {
                    java.util.Date activeDate = rs.getDate(idx++);
                    java.util.Date inactiveDate = rs.getDate(idx++);
                    if (ABSDateUtils.compareSQLDates(drivingDate, activeDate) >= 0 && ABSDateUtils
                            .compareSQLDates(drivingDate, inactiveDate) < 0) {
                        stop.setRouteStop(new RouteStop(id));
                    } else
                        stop.setRouteStop(null);
                } else
                    stop.setRouteStop(null);
                stops.add(stop);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return stops;
    }

    /**
     * The result is null only if the first query fails before the list is created. Otherwise a
     * list is always returned, possibly empty.
     */
    @Override
    public ArrayList getStopsForPendingDeliveries(final Date deliveryDate, final long customer_ID,
            final long deliveryPoint_ID) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList allStops = null;
        Stop stop = null;
        try {
            String sqlStatement = "select distinct(s.stopnumber)," + "s.status" +
                    " from routecontrol " +
                    "rc, stop s\n" +
                    " where s.routecontrol_id = rc.routecontrol_id and s." +
                    "customer_link_id = ? \n" +
                    "  and rc.drivingdate = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customer_ID);
            stmt.setDate(2, deliveryDate);
            rs = stmt.executeQuery();
            allStops = new ArrayList();
            while (rs.next()) {
                stop = new Stop();
                stop.setStopNumber(rs.getInt(1));
                stop.setStatus(rs.getInt(2));
                allStops.add(stop);
            }
            // When nothing is planned for that date, stop numbers are taken from the standing
            // route stops for the date's weekday. These rows have no status set.
            if (allStops.isEmpty()) {
                // The first statement is closed before stmt is reassigned, so only the second is
                // left for the finally block.
                DbUtils.close(stmt); // the connection is reused for the second query
                sqlStatement = "select distinct(s.stopnumber) \n" +
                        "   from routestop rs, route r, stop s\n" +
                        "     where rs.route_id = r.route_id \n" +
                        "       and r.drivingday_id = ? \n" +
                        "       and rs.customer_id = ?  \n" +
                        "       and ((nvl(s.deliverypoint_id, 0) = 0) or " +
                        "(s.deliverypoint_id = ?))\n" +
                        "       and s.routestop_id = rs.routestop_id  ";
                stmt = con.prepareStatement(sqlStatement);
                // The weekday number from getABSDayOfWeek must match the drivingday_id values of
                // the route table.
                stmt.setInt(1, ABSDateUtils.getABSDayOfWeek(deliveryDate));
                stmt.setLong(2, customer_ID);
                stmt.setLong(3, deliveryPoint_ID);
                rs = stmt.executeQuery();
                allStops = new ArrayList();
                while (rs.next()) {
                    stop = new Stop();
                    stop.setStopNumber(rs.getInt(1));
                    allStops.add(stop);
                }
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return allStops;
    }

    @Override
    public void unlinkFromStop(final long stopID, final String tableName) throws ServerArchipelException {
        final ArrayList stopList = new ArrayList();
        stopList.add(new Stop(stopID));
        unlinkFromStop(stopList, tableName);
    }

    /**
     * tableName is joined into the UPDATE as text. Every row in it that points to one of the stops
     * gets its STOP_ID cleared and is stamped with the current user and time.
     */
    @Override
    public void unlinkFromStop(final ArrayList stopList, final String tableName) throws ServerArchipelException {
        // An empty or null list returns early, which avoids building an empty IN list that the SQL
        // would reject.
        if (stopList == null || stopList.isEmpty())
            return;
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            final String sqlStatement = " UPDATE " + tableName + "    SET STOP_ID = NULL, " +
                    "        SYSTEMUSER_ID = ?, " +
                    "        TIMESTAMP = ? " +
                    "  WHERE STOP_ID in (" + getParams(stopList.size()) + ")";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            // Stop ids start at parameter 3, after the user and timestamp parameters.
            for (int i = 0; i < stopList.size(); i++)
                stmt.setLong(i + 3, ((Stop) stopList.get(i)).getID());
            rs = stmt.executeQuery();
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList getStopsForLinkOrdersToRouteControl(final ArrayList routeControlIds) throws
            ServerArchipelException {
        // Unlike the other finders, a null or empty input gives null, not an empty list.
        if (routeControlIds == null || routeControlIds.isEmpty())
            return null;
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        final ArrayList data = new ArrayList();
        try {
            // Above 900 ids, the ids are written as report parameters and joined, rather than
            // placed in an IN list, so the list stays under the database's limit on IN-list
            // entries.
            final boolean useTempTable = routeControlIds.size() > 900;
            String sqlIn = "";
            long reportParamID = -1L;
            if (useTempTable) {
                final List<ReportParam> params = new ArrayList<ReportParam>();
                ReportParam rp = null;
                for (final Iterator it=routeControlIds.iterator();it.hasNext();) {
                    rp = new ReportParam(((Long) it.next()).longValue());
                    params.add(rp);
                }
                if (!params.isEmpty())
                    reportParamID = Main.getBean(ReportParamCreator.class).createReportParams(params);
            } else {
                final StringBuilder sb = new StringBuilder("");
                // Ids are written into the SQL as literals, comma-separated. For example, [5, 7]
                // gives "5, 7 ".
                for (int i = 0; i < routeControlIds.size(); i++)
                    sb.append(((Long) routeControlIds.get(i)).longValue() +
                            ((i < routeControlIds.size() - 1) ? ", " : " "));
                sqlIn += sb.toString();
            }
            final String sqlStatement = "select rc.routecontrol_id, " +
                    "rc.drivingdate, \n" +
                    "       rc.route_id, " +
                    "r.routenumber, " +
                    "r.description, \n" +
                    "       st.stop_id, " +
                    "st.stopnumber, " +
                    "st.status, \n" +
                    "       st.customer_link_id, " +
                    "c.customernumber, " +
                    "c.name, \n" +
                    "       st.routestop_id, " +
                    "st.deliverypoint_id\n" +
                    "from routecontrol rc, route r, \n" +
                    "     stop st     " +
                    " , customer_link c \n" +
                    (useTempTable ? ", REPORTPARAM RP " : "") +
                    "where rc.route_id = r.route_id \n" +
                    "      and rc.routecontrol_id = st.routecontrol_id \n" +
                    "      and st.customer_link_id = c.customer_id \n" +
                    (useTempTable ? " AND RC.ROUTECONTROL_ID = RP.NUMBER_VALUE AND " +
                            "RP.REPORTPARAM_ID = ? " : " and rc.routecontrol_id in (" + sqlIn + ") ") +
                    "\n      and st.status in (0, 3) \n" +
                    "order by rc.drivingdate, " +
                    "r.routenumber, " +
                    "st.stopnumber, " +
                    "c.customernumber ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            if (useTempTable)
                stmt.setLong(idx++, reportParamID);
            long id = -1;
            rs = stmt.executeQuery();
            Stop s = null;
            RouteControl rc = null;
            while (rs.next()) {
                idx = 1;
                rc = new RouteControl(rs.getLong(idx++));
                rc.setDrivingDate(rs.getDate(idx++));
                rc.setRoute(new Route(rs.getLong(idx++)));
                rc.getRoute().setRouteNumber(rs.getInt(idx++));
                rc.getRoute().setDescription(rs.getString(idx++));
                s = new Stop(rs.getLong(idx++));
                s.setStopNumber(rs.getInt(idx++));
                s.setStatus(rs.getInt(idx++));
                s.setCustomer(new Customer(rs.getLong(idx++)));
                s.getCustomer().setNumber(rs.getLong(idx++));
                s.getCustomer().setName(rs.getString(idx++));
                id = rs.getLong(idx++);
                if (!rs.wasNull())
                    s.setRouteStop(new RouteStop(id));
                else
                    s.setRouteStop(null);
                id = rs.getLong(idx++);
                if (!rs.wasNull())
                    s.setDeliveryPoint(new DeliveryPoint(id));
                else
                    s.setDeliveryPoint(null);
                s.setRouteControl(rc);
                data.add(s);
            }
            // The temporary parameter rows are removed only after a successful read. The catch
            // handles only SQLException.
            if (useTempTable)
                genericRemove(reportParamID, ReportParam.class);
        } catch (final SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return data;
    }



	@Override
	public Stop getMoveOutStopForLinkOrdersToRouteStatusControl(long stopID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
        ResultSet rs = null;
		Stop stop = null; 
        try {
			String sqlStatement = 
				"select rc.routecontrol_id, rc.drivingdate, \n" +
                "       rc.route_id, r.routenumber, r.description, \n" +
                "       st.stop_id, st.stopnumber, st.customer_link_id, st.status, \n" +
                "       st.routestop_id, st.deliverypoint_id \n" +
                "from routecontrol rc, route r, \n" +
                "     stop st where rc.route_id = r.route_id \n" +
                "      and rc.routecontrol_id = st.routecontrol_id \n" +
                "      and st.movedtostop_id = ? \n" +
                "      and st.status = 2 ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			long id = -1;
			stmt.setLong(idx++, stopID);
			rs = stmt.executeQuery();
			RouteControl rc = null;
			// When several status-2 stops were moved to the same stop, the last row read wins.
			// Returns null when none match or when an exception is handled.
			while (rs.next()) {
				idx = 1;
				rc = new RouteControl(rs.getLong(idx++));
				rc.setDrivingDate(rs.getDate(idx++));
				rc.setRoute(new Route(rs.getLong(idx++)));
				rc.getRoute().setRouteNumber(rs.getInt(idx++));
				rc.getRoute().setDescription(rs.getString(idx++));
				stop = new Stop(rs.getLong(idx++));
				stop.setStopNumber(rs.getInt(idx++));
				stop.setCustomer(new Customer(rs.getLong(idx++)));
				stop.setStatus(rs.getInt(idx++));
				// The routestop and deliverypoint columns are read as a pair. If routestop is
				// null, deliverypoint is skipped and idx is advanced past it, so the delivery
				// point keeps whatever the Stop constructor set.
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					stop.setRouteStop(new RouteStop(id));
					id = rs.getLong(idx++);
					if (!rs.wasNull()) {
						stop.setDeliveryPoint(new DeliveryPoint(id));
					} else {
						stop.setDeliveryPoint(null);
					}
				} else {
					stop.setRouteStop(null);
					++idx;
				}
				stop.setRouteControl(rc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return stop;
	}

	
	/**
     * Returns the ID of the active stop.
     * 
     * It looks by means of the given route ID, the given driving date,
     * the given customer ID and the given delivery point ID for an existing stop
     * with status 3, 0 or 2.
     * 
     * @param routeID the ID of the route
     * @param drivingDate the driving date for which to look
     * @param customerID the object ID of the customer
     * @param deliveryPointID the object ID of the delivery point, or 0 or less for none
     * @return the ID of the found stop. Value -1 is given if no stop is found
     */
    @Override
    public long getActiveStop(
    	long routeID, Date drivingDate, long customerID, long deliveryPointID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long id = -1;
        try {
			String sqlStatement = 
				"SELECT s.stop_id \n" +
				"FROM routecontrol rc, STOP s WHERE rc.route_id = ? \n" +
				"      AND rc.drivingdate = ? \n" +
				"      AND rc.routecontrol_id = s.routecontrol_id \n" +
				"      AND s.customer_link_id = ? \n" +
				((deliveryPointID > 0) ? 
				   "      AND (s.deliverypoint_id IS NULL OR s.deliverypoint_id = ?) \n" :
				   "      AND s.deliverypoint_id IS NULL \n") +
				"      AND (s.status = ? OR s.status = ? OR s.status = ?) ";
        	stmt = con.prepareStatement(sqlStatement);
	        int idx = 1;
	        stmt.setLong(idx++, routeID);
	        stmt.setDate(idx++, drivingDate);
	        stmt.setLong(idx++, customerID);
	        if (deliveryPointID > 0) {
	        	stmt.setLong(idx++, deliveryPointID);
	        }
	        // These are the three accepted statuses, in the order 3, 0, 2. When several stops
	        // match, only the first row is taken, and the query imposes no order.
	        stmt.setInt(idx++, 3);
	        stmt.setInt(idx++, 0);
	        stmt.setInt(idx++, 2);
	        rs = stmt.executeQuery();
	        if (rs.next()) {
            	id = rs.getLong(1);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return id;	
    }
	
    @Override
    public Stop getStopForCustomerForRoute(long routeControlID, long customerID, long deliveryPointID, 
    	long contactPersonID, int deliveryFee, long routeStopID) throws ServerArchipelException {
    	Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
        try {
            String sqlStatement = 
                "select S.STOP_ID,\r\n" +
                "       S.ROUTECONTROL_ID,\r\n" +
                "       S.STOPNUMBER,\r\n" +
                "       S.ROUTESTOP_ID\r\n" +
                "  from STOP S, CUSTOMER_LINK CL\r\n" +
                " where S.ROUTECONTROL_ID = ?\r\n" +
                "   and CL.CUSTOMER_ID = ?\r\n" +
                "   and S.CUSTOMER_LINK_ID = CL.CUSTOMER_LINK_ID \n" +
                "   and S.STATUS <> ?\r\n" +
                "   and S.STATUS <> ?\r\n" +
                "   and (NVL(S.DELIVERYPOINT_ID, 0) = 0 or S.DELIVERYPOINT_ID = ?)\r\n";
	        stmt = con.prepareStatement(sqlStatement);
	        int index = 1;
	        stmt.setLong(index++, routeControlID);
	        stmt.setLong(index++, customerID);
	        stmt.setInt(index++, 1);
	        stmt.setInt(index++, 2);
	        stmt.setLong(index++, deliveryPointID);
	        rs = stmt.executeQuery();
	        return loadStopForCustomerForRoute(
	        		routeControlID, customerID, deliveryPointID, contactPersonID, deliveryFee, routeStopID, rs);
	    } catch (Exception ex) {
	        ExceptionHandlerServer.handle(ex);
	        return null;
	    } finally {
	        DbUtils.close(rs, stmt);
	    }
    }

	private Stop loadStopForCustomerForRoute(long routeControlID, long customerID, long deliveryPointID, 
			long contactPersonID, int deliveryFee, long routeStopID, ResultSet rs) throws SQLException, ServerArchipelException {
		Stop stop;
		// No match means a new stop of type 4 is inserted through create(), so this call writes to
		// the database. A routeStopID of -1 means no route stop.
		if (!rs.next()) {
		    stop = new Stop();
		    stop.setRouteControl(new RouteControl(routeControlID));
		    stop.setRouteStop(routeStopID != -1 ? new RouteStop(routeStopID) : null);
		    stop.setCustomer(new Customer(customerID));
		    stop.setStopNumber(0);
		    stop.setTravelMinutes(0);
		    stop.setVisitMinutes(0);
		    stop.setStatus(0);
		    stop.setDeliveryFee(deliveryFee);
		    if (deliveryPointID > 0) {
		    	stop.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
		    } else {
		    	stop.setDeliveryPoint(null);
		    }
		    if (contactPersonID > 0) {
		    	stop.setContactPerson(new ContactPerson(contactPersonID));
		    } else {
		    	stop.setContactPerson(null);
		    }
		    stop.setStopType(4);
		    stop.setID(create(stop));
		} else {
		    long id = rs.getLong(1);
		    stop = new Stop(id);
		    stop.setRouteControl(new RouteControl(rs.getLong(2)));
		    stop.setStopNumber(rs.getInt(3));
		    stop.setRouteStop(new RouteStop(rs.getLong(4)));
		    stop.setCustomer(new Customer(customerID));
		    stop.setTravelMinutes(0);
		    stop.setVisitMinutes(0);
		    stop.setStatus(0);
		    stop.setDeliveryFee(deliveryFee);
		    if (deliveryPointID > 0) {
		    	stop.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
		    } else {
		    	stop.setDeliveryPoint(null);
		    }
		    if (contactPersonID > 0) {
		    	stop.setContactPerson(new ContactPerson(contactPersonID));
		    } else {
		    	stop.setContactPerson(null);
		    }
		    stop.setStopType(4);
		}
		return stop;
	}


	/**
	 * Returns values for the most recent delivery signature.
	 * 
	 * Looks for the most recent delivery signature with GPS data for the given delivery point;
	 * if none is found, for stops of the given customer without a delivery point. Returns person
	 * identification, system user, time of delivery and GPS data of this delivery signature.
	 * @param deliveryPointID the object ID of the delivery point
	 * @param customerID the object ID of the customer
	 * @param arrivalTimeFilled if true, only deliverysignatures are considered which have an
	 * 		  corresponding stop with arrivaltime
	 * @return a value object with the found values filled, or null if nothing is found
	 */
	@Override
	public DeliverySignature getMostRecentDelivSignature(
			long deliveryPointID, long customerID, boolean arrivalTimeFilled) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    DeliverySignature deliverySignature = null;
		boolean found;
	    try {
	        try {
	            String sqlStatement =
	                "  select ds.personidentification, " +
                    "         ds.systemuser_id, " +
                    "         ds.timestamp, " +
                    "         ds.gpstime, " +
                    "         ds.gpswidth, " +
                    "         ds.gpslength " +
                    "    from deliverysignature ds, stop s " +
                    "   where ds.stop_id = s.stop_id " +
                    "     and s.deliverypoint_id = ? " +
                    "     and ds.gpswidth is not null " +
                    "     and ds.gpslength is not null " +
                    (arrivalTimeFilled ? " and s.arrivaltime is not null " : "") + " " +
                    "  order by ds.stop_id desc ";
		        stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, deliveryPointID);
                rs = stmt.executeQuery();
                // found records whether the first query already has its row positioned. The
                // customer fallback needs its own rs.next(), which the short-circuit in the check
                // below performs only when found is false.
                found = true;
                if (!rs.next()) {
    		        // The first statement is closed before the variables are reassigned, since the
    		        // finally block closes only the last ones.
    		        DbUtils.close(rs, stmt);
                    sqlStatement =
                        "  select ds.personidentification, " +
	                    "         ds.systemuser_id, " +
	                    "         ds.timestamp, " +
	                    "         ds.gpstime, " +
	                    "         ds.gpswidth, " +
	                    "         ds.gpslength " +
	                    "    from deliverysignature ds, stop s " +
	                    "   where ds.stop_id = s.stop_id " +
	                    "     and nvl(s.deliverypoint_id, 0) = 0 " +
                        "     and s.customer_link_id = ? " +
	                    "     and ds.gpswidth is not null " +
	                    "     and ds.gpslength is not null " +
	                    (arrivalTimeFilled ? " and s.arrivaltime is not null " : "") + " " +
                        "  order by ds.stop_id desc ";
    		        stmt = con.prepareStatement(sqlStatement);
                    stmt.setLong(1, customerID);
                    rs = stmt.executeQuery();
                    found = false;
                }
                if (found || rs.next()) {
    	            deliverySignature = new DeliverySignature();
    	            int idx = 1; 
    	            deliverySignature.setPersonIdentification(rs.getString(idx++));
    	            deliverySignature.setSystemUserID(rs.getLong(idx++));
    	            deliverySignature.setTimestamp(rs.getTimestamp(idx++));
    	            deliverySignature.setGpsTime(rs.getString(idx++));
    	            deliverySignature.setGpsWidth(rs.getString(idx++));
    	            deliverySignature.setGpsLength(rs.getString(idx++));
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
                return null;
            }
	        return deliverySignature;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	@Override
	public Address getStopAddressCoordinates(long stopID) throws ServerArchipelException {
		String sql = 
			"SELECT COALESCE(dp.gpslatitude, dpa.latitude, cda.latitude) lat, \n" +
		    "       COALESCE(dp.gpslongitude, dpa.longitude, cda.longitude) lon \n" +
			"  FROM STOP s \n" +
			"  LEFT OUTER JOIN deliverypoint dp \n" +
			"    ON s.deliverypoint_id = dp.deliverypoint_id \n" +
			"  LEFT OUTER JOIN address dpa \n" +
			"    ON dpa.address_id = dp.deliveryaddress_id \n" +
			"  JOIN customer c \n" +
			"    ON c.customer_id = dp.customer_id \n" +
			"  JOIN address cda \n" +
			"    ON cda.address_id = c.visitaddress_id \n" +
			"    and s.stop_id = ? ";
		Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    Address address = new Address();
	    try {
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, stopID);
            rs = stmt.executeQuery();
            if (rs.next()) {
            	address.setLatitude(rs.getString(1));
            	address.setLongitude(rs.getString(2));
            }
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return address;
	}


	@Override
	public void updateVisitAndTranvelMinutesForRC(long rcID) throws Exception {
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		try {
			// Date differences are in days, so multiplying by 24*60 and truncating gives whole
			// minutes. For example, 0.0625 days becomes 90. Travel time counts from the latest
			// earlier departure on the same routecontrol, or from the route start if there is
			// none. Stops with status 1 or 2 are neither updated nor used as predecessors.
			String sqlStatement = 
				"update stop s " +
				"   set s.visitminutes  = trunc(coalesce(s.departuretime - s.arrivaltime, 0) * 24 * 60), " +
				"       s.travelminutes = trunc(24 * 60 * coalesce(s.arrivaltime - coalesce( " +
				"                                  (select max(s2.departuretime) " +
				"                                     from stop s2 " +
				"                                    where s2.routecontrol_id = s.routecontrol_id " +
				"                                      and s2.status <> ? " +
				"                                      and s2.status <> ? " +
				"                                      and s2.arrivaltime < s.arrivaltime), " +
				"                                  (select rc.starttime " +
				"                                     from routecontrol rc " +
				"                                    where rc.routecontrol_id = s.routecontrol_id)), 0)) " +
				"  where s.routecontrol_id = ? " +
				"    and s.status <> ? " +
				"    and s.status <> ? ";
			stmt = con.prepareStatement(sqlStatement);
	        int idx = 1;
	        // The two pairs of status values match the two pairs of status conditions, first in
	        // the subquery and then in the outer where clause.
	        stmt.setLong(idx++, 1L);
	        stmt.setLong(idx++, 2L);
	        stmt.setLong(idx++, rcID);
	        stmt.setLong(idx++, 1L);
	        stmt.setLong(idx++, 2L);
            stmt.execute();
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	@Override
	public ArrayList getStopDeliveryNotesForExportPDS(RouteControl routeControl) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    ArrayList allStops =null;
		// These are the packing note status IDs for codes "40" and "30" of type "PN", looked up in
		// the session locale. Packing notes in either status are left out of the export.
		long pnCancelledID = appServerCache.getStatusID("PN", "40", getSession().getLocale());
		long pnCompletedID = appServerCache.getStatusID("PN", "30", getSession().getLocale());
		// A fresh Route is loaded by ID so that its plant is available. The routeControl's own
		// route object is used only for its ID and driving day.
		Route route = new Route(routeControl.getRoute().getID());
		genericLoad(route);
        try {
        	String sqlStatement = 
        		"select pn.packingnote_id, \t\t\t\t" +
        		"pn.notenumber, " +
                "        s.routecontrol_id, " +
                "       s.stopnumber, " +
                "       c.customernumber, " +
                "       dp.code, " +
                "       c.name, " +
                "       c.extraname1, " +
                "       (select dip2.description " +
                "           from distributionpoint dip2 " +
                "         where dip2.distributionpoint_id = pn.distributionpoint_id), " +
                " \t\t\t\tcoalesce(a.street, va.street), " +
                "       coalesce(a.zipcode, va.zipcode), " +
                "       coalesce(a.city, va.city), " +
                "       c.phoneno, " +
                "       ( " +
                "         select ds.personidentification " +
                "          from deliverysignature ds " +
                "          where ds.stop_id = coalesce(( select max(s2.stop_id) " +
                "                                          from stop s2, deliverysignature ds2 " +
                "                                         where ds2.stop_id = s2.stop_id " +
                "                                           and s2.routestop_id = s.routestop_id), " +
                "                                      ( select max(s2.stop_id) " +
                "                                          from stop s2, deliverysignature ds2, " +
                "                                                routestop rs2, route r2 " +
                "                                         where ds2.stop_id = s2.stop_id \n" +
                "                                           and s2.routestop_id = rs2.routestop_id " +
                "                                           and rs2.route_id = r2.route_id " +
                "                                           and s2.deliverypoint_id = dp.deliverypoint_id " +
				"                                           and r2.drivingday_id = ? " +
				"                                           and r2.plant_id = ?), " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t" +
				"-1) " +
                "       ), " +
                "       ( " +
                "       select d.customernumber " + 
                "          from customer d " +
				"         where d.customer_id = c.debtor_id " +
				"       ), " +
                "       dpoh.starttime, " +
                "       dp.breakstarttime, " +
                "       dp.breakendtime, " +
                "       dpoh.endtime, " +
                "       s.routelistinstructions,  " +
                "       (select dip2.driverinstruction " + 
                "           from distributionpoint dip2 " +
				"          where dip2.distributionpoint_id = pn.distributionpoint_id), " +
				"       (select bu.code " +
                "          from businessunit bu " +
                "         where bu.businessunit_id = pn.processbusinessunit_id " +
                "       ), " +
        	    "       case when exists( " +
        	    "            select 1 " +
        	    "              from productlistpercustomer plpc, product p " +
        	    "             where plpc.customer_id = c.customer_id " +
        	    "               and plpc.product_id = p.product_id " +
        	    "               and p.mountingproduct = 'Y' " +
        	    "       ) then 'Y' else 'N' end, " +
				"       rs.stoptype, " +
				"       c.signaturerequired " +
                "  from stop " +
                "                         s " +
				"       left outer join routestop rs on rs.routestop_id = s.routestop_id, " + 
                "       packingnote " +
                "                  pn, " +
                "       customer " +
                "                     c, " +
                "       deliverypoint " +
				"                dp " +  
				"       left outer join deliverypointopeninghour dpoh on dpoh.deliverypoint_id = dp.deliverypoint_id " +
				"                                                     and dpoh.day_id = ? " +
				"       left outer join address a on a.address_id = dp.deliveryaddress_id, \t\t\t\t" +
				"address " +
				"                      va " +
				" where s.routecontrol_id = ? " +
                "   and s.status <> 1 " + 
				"   and s.status <> 2 " + 
				"   and pn.stop_id = s.stop_id " +
				"   and s.customer_link_id = c.customer_id " +
				"   and dp.deliverypoint_id = " +
				"       coalesce(s.deliverypoint_id, " +
				"                (select min(dp2.deliverypoint_id) " +
				"                   from deliverypoint dp2 " +
				"                  where dp2.active = 'Y' " +
				"                    and dp2.customer_id = s.customer_link_id " +
				"                    and dp2.code = " +
				"                          (select min(dp3.code) " +
				"                             from deliverypoint dp3 " +
				"                            where dp3.active = 'Y' " +
				"                              and dp3.customer_id = s.customer_link_id) " +
				"                    )) " +
				"   and va.address_id = c.visitaddress_id " +
                "   and pn.status_id <> ? " +
                "   and pn.status_id <> ? " +
                " order by pn.packingnote_id ";
            stmt = con.prepareStatement(sqlStatement);
            int param = 1;
            // The parameters follow the placeholder order in the SQL. First come the driving day
            // and plant for the signature fallback, then the driving day for the opening-hours
            // join, then the routecontrol, then the two excluded packing note statuses. The
            // driving day is bound twice because it appears twice.
            stmt.setLong(param++, routeControl.getRoute().getDrivingDay().getID());
            stmt.setLong(param++, route.getPlant().getID());
            stmt.setLong(param++, routeControl.getRoute().getDrivingDay().getID());
            stmt.setLong(param++, routeControl.getID());
            stmt.setLong(param++, pnCancelledID);
            stmt.setLong(param++, pnCompletedID);
            rs = stmt.executeQuery();
	        allStops = new ArrayList();
            while (rs.next()) {
            	// Each row is one packing note. The route stop's ID holds the packing note ID, and
            	// the stop's ID holds the note number. The system user ID holds the routecontrol
            	// ID. The customer fields then take the columns in select order, so any change to
            	// the select list must keep this order.
            	Stop stop = new Stop();
                RouteStop routeStop = new RouteStop();
                DeliveryPoint dp = new DeliveryPoint();
                stop.setRouteStop(routeStop);
                stop.setCustomer(new Customer());
                stop.getCustomer().setVisitAddress(new Address());
                routeStop.setDeliveryPoint(dp);
                int idx = 1;
                stop.getRouteStop().setID(rs.getLong(idx++));
                stop.setID(rs.getLong(idx++));
                stop.setSystemUserID(rs.getLong(idx++));
                stop.setStopNumber(rs.getInt(idx++));
                stop.getCustomer().setNumber(rs.getLong(idx++));
                dp.setCode(rs.getString(idx++));
                stop.getCustomer().setName(rs.getString(idx++));
                stop.getCustomer().setExtraname1(rs.getString(idx++));
                // Extraname2 receives the distribution point description, not a customer name
                // column.
                stop.getCustomer().setExtraname2(rs.getString(idx++));
                stop.getCustomer().getVisitAddress().setStreet(rs.getString(idx++));
                stop.getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(idx++));
                stop.getCustomer().getVisitAddress().setCity(rs.getString(idx++));
                stop.getCustomer().setPhoneNo(rs.getString(idx++));
                stop.getCustomer().setEMail(rs.getString(idx++)); // holds the person identification of the most recent delivery signature
                // Bill-to customer holds the debtor's customer number. Sold-to customer, set
                // below, holds the distribution point's driver instruction with line breaks
                // flattened to spaces.
                stop.getCustomer().setBillToCustomer(rs.getString(idx++));
                // Arrival and departure times come from the delivery point's opening hours for the
                // route's driving day, not from the stop. Without an opening-hours row for that
                // day they are null.
                stop.setArrivalTime(rs.getTime(idx++));
                dp.setBreakStartTime(rs.getTime(idx++));
                dp.setBreakEndTime(rs.getTime(idx++));
                stop.setDepartureTime(rs.getTime(idx++));
                String text = rs.getString(idx++);
                stop.setRouteListInstructions(text != null ? text.replace("\n", " ") : "");
                text = rs.getString(idx++);
                stop.getCustomer().setSoldToCustomer(text != null ? text.replace("\n", " ") : "");
                // Container number holds the code of the processing business unit. "Has contact"
                // is true when the customer has a mounting product in its product list.
                stop.setContainerNumber(rs.getString(idx++));
                stop.setHasContact("Y".equalsIgnoreCase(rs.getString(idx++) ));
                stop.getRouteStop().setStopType(rs.getInt(idx++));
                stop.getCustomer().setSignatureRequired("Y".equalsIgnoreCase(rs.getString(idx++)));
                allStops.add(stop);
            }
        } catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
        	DbUtils.close(rs, stmt);
        }
        return allStops;
	}
	
	@Override
	public void updateStopForMovedRouteStop(long fromRouteStopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = 
            	" update stop " +
            	"   set routestop_id = null, systemuser_id = ?, timestamp = ? " +
            	" where routestop_id = ? "; 
	        stmt = con.prepareStatement(sqlStatement);
	        int i = 1;
	        stmt.setLong(i++, getSession().getSysUserProfile().getID());
	        stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
	        stmt.setLong(i++, fromRouteStopID);
	        stmt.executeUpdate();
        } catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
        	DbUtils.close(stmt);
        }
	}



    /**
     * Sets each stop of the route control to 0 or 1 depending on whether its usage report goes by
     * email. A stop linked to a delivery point takes the delivery point's flag, and a stop without
     * one takes the customer's flag. The CASE has no ELSE, so a stop matching none of the four
     * branches (for example, a flag that is neither 'N' nor 'Y', or no linked customer) is set to
     * NULL.
     */
    @Override
    public void updateEmailStatusForStops(long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            // The branches are exclusive because the first two require deliverypoint_id IS NOT
            // NULL and the last two require IS NULL. So only the flag value decides between 0 and
            // 1 within each pair.
            sqlStatement = "UPDATE stop s\n" +
                    "   SET s.emailstatuscntusagerpt = CASE\n" +
                    "                                    WHEN EXISTS\n" +
                    "                                     (SELECT st.stop_id\n" +
                    "                                            FROM stop st\n" +
                    "                                            LEFT OUTER JOIN deliverypoint dp /* Stop linked to deliv pt and dp.email = N*/\n" +
                    "                                              ON dp.deliverypoint_id =\n" +
                    "                                                 st.deliverypoint_id\n" +
                    "                                           WHERE st.deliverypoint_id IS NOT NULL\n" +
                    "                                             AND s.stop_id = st.stop_id\n" +
                    "                                             AND dp.cntusagereporttoemail = 'N') THEN\n" +
                    "                                     ?\n" +
                    "                                    WHEN EXISTS\n" +
                    "                                     (SELECT st.stop_id\n" +
                    "                                            FROM stop st\n" +
                    "                                            LEFT OUTER JOIN deliverypoint dp /* Stop linked to deliv pt and dp.email = Y*/\n" +
                    "                                              ON dp.deliverypoint_id =\n" +
                    "                                                 st.deliverypoint_id\n" +
                    "                                           WHERE st.deliverypoint_id IS NOT NULL\n" +
                    "                                             AND s.stop_id = st.stop_id\n" +
                    "                                             AND dp.cntusagereporttoemail = 'Y') THEN\n" +
                    "                                     ?\n" +
                    "                                    WHEN EXISTS\n" +
                    "                                     (SELECT st.stop_id\n" +
                    "                                            FROM stop st\n" +
                    "                                            LEFT OUTER JOIN deliverypoint dp /* Stop NOT linked to deliv pt and cust.email = N*/\n" +
                    "                                              ON dp.deliverypoint_id =\n" +
                    "                                                 st.deliverypoint_id\n" +
                    "                                            LEFT OUTER JOIN customer c\n" +
                    "                                              ON c.customer_id =\n" +
                    "                                                 st.customer_link_id\n" +
                    "                                           WHERE st.deliverypoint_id IS NULL\n" +
                    "                                             AND s.stop_id = st.stop_id\n" +
                    "                                             AND c.cntusagereporttoemail = 'N') THEN\n" +
                    "                                     ?\n" +
                    "                                    WHEN EXISTS\n" +
                    "                                     (SELECT st.stop_id\n" +
                    "                                            FROM stop st\n" +
                    "                                            LEFT OUTER JOIN deliverypoint dp /* Stop NOT linked to deliv pt and cust.email = Y*/\n" +
                    "                                              ON dp.deliverypoint_id =\n" +
                    "                                                 st.deliverypoint_id\n" +
                    "                                            LEFT OUTER JOIN customer c\n" +
                    "                                              ON c.customer_id =\n" +
                    "                                                 st.customer_link_id\n" +
                    "                                           WHERE st.deliverypoint_id IS NULL\n" +
                    "                                             AND s.stop_id = st.stop_id\n" +
                    "                                             AND c.cntusagereporttoemail = 'Y') THEN\n" +
                    "                                     ?\n" +
                    "                                  END\n" +
                    " WHERE s.routecontrol_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The parameter order must follow the four CASE branches: N gives 0, Y gives 1, N
            // gives 0, Y gives 1. The route control id is bound last, for the outer WHERE.
            stmt.setLong(idx++, 0);
            stmt.setLong(idx++, 1);
            stmt.setLong(idx++, 0);
            stmt.setLong(idx++, 1);
            stmt.setLong(idx++, routeControlID);

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Sets STOP.SOILCOUNTSTARTDATE to NULL for all Stops related to given RouteControl object.
     * It is used at the beginning of the process that generates soil count containers.
     *
     * @param routeControlID Which value of routecontrol_id will be used for UPDATE stop.
     * @throws obvatia.exceptions.ServerArchipelException See base implementation.
     */
    @Override
    public void updateSoilCountStartDateByRouteControlId(long routeControlID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            sqlStatement = "UPDATE stop s" +
                    "    SET s.SOILCOUNTSTARTDATE = NULL, systemuser_id = ?, timestamp = ?" +
                    "   WHERE s.routecontrol_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            // The user and time of the change are stored alongside the cleared date.
            stmt.setLong(i++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(i, routeControlID);

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Overwrites emailstatuscntusagerpt for every stop of the route control. It becomes 1 where
     * the stop has a reason code and 0 otherwise, which replaces any value set by
     * updateEmailStatusForStops.
     */
    @Override
    public void updateAllStopsWithReasonCode(long routeControlID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            sqlStatement =
                    "UPDATE stop s\n" +
                            "   SET s.emailstatuscntusagerpt = CASE\n" +
                            "                                    WHEN EXISTS\n" +
                            "                                     (SELECT st.stop_id\n" +
                            "                                            FROM stop st\n" +
                            "                                           WHERE s.stop_id = st.stop_id\n" +
                            "                                             AND st.reasoncode_id IS NOT NULL) THEN\n" +
                            "                                     ?\n" +
                            "                                    ELSE\n" +
                            "                                     ?\n" +
                            "                                  END\n" +
                            "\n" +
                            " WHERE s.routecontrol_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The first value is for stops with a reason code, the second is the ELSE value.
            stmt.setLong(idx++, 1L);
            stmt.setLong(idx++, 0L);
            stmt.setLong(idx++, routeControlID);

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Za dati routecontrol_id vraca TRUE ukoliko postoji barem jedan stop koji ima
     * emailstatuscntusagerpt = 1.
     *
     * @param routeControlID Za koji routecontrol se vrsi provjera.
     * @return TRUE ukoliko postoji barem jedan stop sa emailstatuscntusagerpt = 1.
     * @throws ServerArchipelException
     */
    @Override
    public boolean hasRCStopsWithEmailStatusNeedsToCreatePDF(long routeControlID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            String sqlStatement = "SELECT count(*)\n" +
                    "  FROM stop s\n" +
                    " WHERE s.routecontrol_id = ?\n" +
                    "   AND s.emailstatuscntusagerpt = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlID);
            // 1 is the status value this check looks for, the same value the updates above assign.
            stmt.setLong(2, 1L);

            rs = stmt.executeQuery();
            // A count query always returns one row, so this branch only guards against an
            // unexpected empty result.
            if (!rs.next())
                return false;

            return rs.getInt(1) > 0;

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Also reached after an error is passed to the handler, so a failure reads as "no stops".
        return false;
    }

    /**
     * Metoda za ubacivanje objekta u bazu primjenljiva za nove customer-e tako da nema provjere postojanja novog stop-a
     *
     * @param pl                 Instanca callback procedure
     * @param customerID         ID exstojeceg customer-a
     * @param serviceStartDate   Datum od kada se ubacuju novi ruta stop-ovi (ujedno i novih stop-ova) za exstojeceg customer-a
     * @param number             Customerov broj
     * @throws ServerArchipelException the server archipel exception
     */
    @Override
    public void createStopForCustomer(CallbackObject pl, long customerID, Date serviceStartDate, long number) throws ServerArchipelException {
        // Omits the not-exists check, so every matching route stop yields a new stop even if one
        // already exists for that route control.
        createStopForCustomer(pl, customerID, serviceStartDate, number, false, true);
    }


    /**
     * Metoda za ubacivanje objekta u bazu
     *
     * @param pl                     Instanca callback procedure
     * @param customerID             ID exstojeceg customer-a kojemu se dodaju rute
     * @param serviceStartDate       Datum od kada se ubacuju novi ruta stop-ovi za exstojeceg customer-a
     * @param number                 Customerov broj
     * @param forExistingCustomer    Da li se radi o customeru koji postoji, jer se ovom proceduron ne dodaju
     *                               stopovi za sve postojece, nego samo za nove rutestopove.
     * @param forNewCustomer         Ako se radi o relativno novom customeru, onda je forNewCustomer=true i to je bitno radi
     *                               ispisa u logu (u koji se pise da li se 'Add customer' ili 'Add route to customer').
     * @throws ServerArchipelException the server archipel exception
     */
    @Override
    public void createStopForCustomer(CallbackObject pl, long customerID, Date serviceStartDate, long number, boolean forExistingCustomer, boolean forNewCustomer) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ScheduledProcessLogFile logProcessing = null;
        long absLogProcessJobID = -1;

        ProxyCallbackProgressListener proxyPL = (pl != null) ? new ProxyCallbackProgressListener(pl) : null;
        ABSResourceBundle resCustomer = ABSResourceBundle.getBundle("Customer_Res");
        ABSResourceBundle resDeliveryScheme = ABSResourceBundle.getBundle("DeliveryScheme_Res");

        DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);

        // The selected columns are read by position in the loop below, so their order here and the
        // reads there must change together. Instructions are taken only when the driving date lies
        // inside the instructions period, otherwise NULL. A route stop counts only if the driving
        // date is on or after DATEACTIVE and before DATEINACTIVE.
        String sqlStatement =
                "select RC.PACKINGSTATUS, RC.INVOICESGENERATED, " +
                        "      RC.ROUTECONTROL_ID, " +
                        "      RS.ROUTESTOP_ID, " +
                        "      RS.DELIVERYPOINT_ID,  " +
                        "       RS.STOPNUMBER, " +
                        "      case " +
                        "        when RC.DRIVINGDATE >= RS.INSTRUCTIONSSTARTDATE and " +
                        "             RC.DRIVINGDATE <= RS.INSTRUCTIONSENDDATE then " +
                        "          RS.ROUTELISTINSTRUCTIONS " +
                        "        else " +
                        "          null " +
                        "      end case, " +
                        "      RS.CHARGEDELIVERYFEE, " +
                        "      RS.CONTAINERNO, " +
                        "      R.ROUTENUMBER, " +
                        "      RC.DRIVINGDATE " +
                        " from ROUTESTOP RS, ROUTECONTROL RC, ROUTE R" +
                        " where RC.ROUTE_ID = RS.ROUTE_ID " +
                        "   and R.ROUTE_ID = RC.ROUTE_ID" +
                        "   and (RS.DATEACTIVE <= RC.DRIVINGDATE and RC.DRIVINGDATE < RS.DATEINACTIVE)" +
                        "   and RS.CUSTOMER_ID = ?" +
                        "   and RC.DRIVINGDATE >= ?";
        // For an existing customer, route stops that already have a stop on the same route control
        // are skipped. This keeps a second run from creating duplicates.
        if (forExistingCustomer){
            sqlStatement = sqlStatement + " and not exists (select S2.STOP_ID from STOP S2 where S2.ROUTESTOP_ID = RS.ROUTESTOP_ID and S2.ROUTECONTROL_ID = RC.ROUTECONTROL_ID)";
        }

        try {

            // scroll cursor omogucava last() i beforeFirst()
            stmt = con.prepareStatement(sqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            stmt.setLong(1, customerID);
            stmt.setDate(2, serviceStartDate);

            rs = stmt.executeQuery();

            String msg = null;
            Stop stop = null;

            if (proxyPL != null) {
                // The row count is known only by jumping to the last row, which is why the cursor
                // is scrollable. beforeFirst() then rewinds so the loop below starts at row one.
                rs.last();
                int unitsBar = rs.getRow();
                // An empty result leaves the bar count untouched instead of setting it to zero.
                if ( unitsBar > 0 )
                    proxyPL.setNoOfUnitsBar(unitsBar);
                rs.beforeFirst();

                // The log file and the log job are only created when a progress listener is given.
                // Every later addToLog call is guarded by proxyPL != null, so logProcessing is
                // never null there.
                int settingLogDestination =
                        ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());

                //Ako je log destinacija "u bazi" ili "u bazi i u fajlovima", tada se AbsLogProcessJob kreira.
                if (settingLogDestination > -1 && settingLogDestination != 1) {
                    LogProcessJob logProcessJob =
                            Main.getBean(LogProcessJob.class);
                    ContextAbsLogProcessJobCreation contextAbsLogprocess =
                            new ContextAbsLogProcessJobCreation("Customer");
                    AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
                    if (absLogProcessJob != null)
                        absLogProcessJobID = absLogProcessJob.getID();
                }

                String name = "AddCustomerToExistingRoutes";

                /*
                 * kreiranje loga sa definiranom log destinacijom
                 */
                logProcessing = new ScheduledProcessLogFile(name,
                        DateTimeFormatter.ofPattern("yyyyMMdd'_'HH'h'mm").format(LocalDateTime.now()),
                        absLogProcessJobID, settingLogDestination);

                if (forNewCustomer)
                    msg = resCustomer.getString("msgAddCustomer") + " " + number;
                else {
                    msg = resCustomer.getString("msgAddRoutesToCustomer") + " " + number;
                }
                addToLog(proxyPL, logProcessing, msg, 1);
            }

            while (rs.next()) {
                int index = 1;
                int packingStatus = rs.getInt(index++);
                int invoicesgenerated = rs.getInt(index++);
                long routeControlID = rs.getLong(index++);
                long routeStopID = rs.getLong(index++);
                /*
                 * getLong vraca 0 kada je vrijednost null,
                 * pa se preko wasNull deliveryPointId tada postavlja na -1
                 */
                long deliveryPointId = rs.getLong(index++);
                // Without wasNull a NULL delivery point would read as 0. Both 0 and -1 fail the >
                // 0 test below, so neither links a delivery point.
                if (rs.wasNull())
                    deliveryPointId = -1;
                int stopNumber = rs.getInt(index++);
                String routeListInstructions = rs.getString(index++);
                int deliveryFee = rs.getInt(index++);
                String containerNr = rs.getString(index++);
                int routeNumber = rs.getInt(index++);
                Date drivingDate = rs.getDate(index++);
                boolean isCustomerVisited = false;

                // Every ServerArchipelException is swallowed here, and isCustomerVisited stays
                // false, so no stop is created for that row. Only the "no delivery scheme for
                // date" case is reported, and only when a listener exists. Other failures pass
                // silently.
                try {
                    boolean IgnoreActivityIfCustomerIsLinkedToDeliveryPoints = true;
                    isCustomerVisited = deliverySchemeProcedures.isCustomerVisited(drivingDate, customerID, IgnoreActivityIfCustomerIsLinkedToDeliveryPoints);
                } catch (obvatia.exceptions.ServerArchipelException exception) {
                    String noDeliverySchemeForCustomerMessage = resDeliveryScheme.getString("msgNoDeliverySchemeForDate");
                    String exceptionMessage = exception.getMessage();

                    // The exception is recognised by comparing its message with the resource text,
                    // so both must stay identical.
                    if ((noDeliverySchemeForCustomerMessage != null) &&
                            (noDeliverySchemeForCustomerMessage.equals(exceptionMessage))) {
                        String pattern = resCustomer.getString("msgNoDeliverySchemeForRouteNumberOnDrivingDate");
                        MessageFormat messageForm = new MessageFormat("");
                        messageForm.applyPattern(pattern);
                        String message = messageForm.format(new String[]{String.valueOf(routeNumber), String.valueOf(drivingDate)});

                        if (proxyPL != null) {
                            addToLog(proxyPL, logProcessing, message, 1);
                        }
                    }

                }
                if (isCustomerVisited) {

                    // A stop is created only when both packing status and invoices-generated are
                    // 1. Any other combination means the route control is still in progress, and
                    // it is logged as a warning with priority 2.
                    if (packingStatus == 1 && invoicesgenerated == 1) {

                        stop = new Stop();
                        stop.setRouteControl(new RouteControl(routeControlID));
                        stop.setRouteStop(new RouteStop(routeStopID));
                        //ukoliko DP_ID nije veci od 0, deliverypoint se ne postavlja
                        if (deliveryPointId > 0) {
                            stop.setDeliveryPoint(new DeliveryPoint(deliveryPointId));

                        }

                        stop.setCustomer(new Customer(customerID));
                        stop.setStopNumber(stopNumber);
                        stop.setTravelMinutes(0);
                        stop.setVisitMinutes(0);
                        stop.setRouteListInstructions(routeListInstructions);
                        // Travel and visit minutes start at 0, status starts at 0, and move-to,
                        // reason code, soil-count and inscan dates start empty.
                        stop.setSystemUserID(getSysUserID());
                        stop.setTimestamp(new Timestamp(System.currentTimeMillis()));
                        stop.setMoveToStop(null);
                        stop.setStatus(0);
                        stop.setDeliveryFee(deliveryFee);
                        stop.setReasonCode(null);
                        stop.setContainerNumber(containerNr);

                        stop.setSoilCountStartDate(null);

                        stop.setInscanStartDate(null);

                        //метод който запазва вече довършен обект
                        create(stop);

                        if (proxyPL != null) {
                            msg = resCustomer.getString("msgCustomerAddedToRoute") + " " + routeNumber + " " +
                                    resCustomer.getString("msgStop") + " " + stop.getStopNumber() + " " +
                                    resCustomer.getString("msgDate") + " " + drivingDate;
                            addToLog(proxyPL, logProcessing, msg, 1);
                        }
                    } else {
                        if (proxyPL != null) {
                            msg = resCustomer.getString("msgRoutecontrol") + " " + routeNumber + " " +
                                    resCustomer.getString("msgDate") + " " + drivingDate + " " +
                                    resCustomer.getString("msgRoutecontrolInProgress");
                            addToLog(proxyPL, logProcessing, msg, 2);
                        }
                    }
                }
                // The bar advances once per row, whether or not a stop was created, so it ends at
                // the count taken from last().
                if (proxyPL != null) {
                    proxyPL.incrementBar();
                }
            }
        } catch (ServerArchipelException | SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            // Closing and ending the progress run share one try block, so a failure while closing
            // still reaches the handler. The log file and job are ended after this block in any
            // case.
            try {
                DbUtils.close(rs, stmt);
                if (proxyPL != null) {
                    proxyPL.endProcess(getSession());
                }
            } catch (Exception sqle) {
                ExceptionHandlerServer.handle(sqle);
            }

            if (logProcessing != null)
                logProcessing.end();

            // Only a job that was actually created (id > 0) gets its end timestamp.
            if (absLogProcessJobID > 0) {
                Main.getBean(LogProcessJob.class).updateAbsLogProcessJobForEndTimestamp(absLogProcessJobID);
            }
        }
    }


    /**
     * Priority 1 goes to the listener as a normal message, any other priority as a warning. The
     * message is written to the log file in both cases. fw must be non-null, and callers make sure
     * of this by checking proxyPL first. A failed write is only logged and does not stop the
     * process.
     */
    private void addToLog(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message, int priority) {
        try {
            if (proxyPL != null) {
                if (priority == 1) {
                    proxyPL.setMessage(message);
                } else
                    proxyPL.setWarningMessage(message);
            }
            fw.addMessageLine(message, priority, true);
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
    }


    /**
     * Metoda za brisanje objekata stop-a iz baze čije se ID-evi nalaze u listi
     *
     * @param stopList lista stop-ova koje trebamo ukloniti iz baze
     *
     * @throws ServerArchipelException the server archipel exception
     */
    @Override
    public void removeStops(ArrayList stopList) throws ServerArchipelException {
        // An empty list returns early, since an empty IN () list would not be valid SQL.
        if (stopList == null || stopList.isEmpty())
            return;

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            // One placeholder is generated per element, so the bind loop below must cover exactly
            // stopList.size() values. Elements must be Stop objects: any other type fails the cast
            // and goes to the handler before anything is deleted.
            sqlStatement = "delete from STOP where stop_id in (" + getParams(stopList.size()) + ")";
            stmt = con.prepareStatement(sqlStatement);
            for (int i = 0; i < stopList.size(); i++)
                stmt.setLong(i + 1, ((Stop) stopList.get(i)).getID());

            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception sqle) {
                ExceptionHandlerServer.handle(sqle);
            }
        }
    }

    /**
     * Method for updating Stop objects which have the same ID-s as objects in the list
     *
     * @param stopList list of Stop object which we update in a  database
     *
     * @throws obvatia.exceptions.ServerArchipelException the server archipel
     */
    @Override
    public void updateStopsStatus(ArrayList stopList, int status) throws ServerArchipelException {
        // As with removeStops, an empty list returns before any SQL is built.
        if (stopList == null || stopList.isEmpty())
            return;

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;

        try {
            sqlStatement = "update stop set status = ?, systemuser_id = ?, timestamp = ? where stop_id in (" + getParams(stopList.size()) + ")";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, status);
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            for (int i = 0; i < stopList.size(); i++) {
                // The ids start at parameter 4 because status, user and timestamp take positions 1
                // to 3. For example, three stops bind to positions 4, 5 and 6.
                stmt.setLong(i + 4, ((Stop) stopList.get(i)).getID());
            }
            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception sqle) {
                ExceptionHandlerServer.handle(sqle);
            }
        }
    }

    @Override
    public Stop getStopForContainerShippingScan(long customerID, long deliveryPointID, Date drivingDate) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // nvl(...,0)=0 matches stops with no delivery point, or with id 0, as well as stops on the
        // given delivery point. Stops with status 1 or 2 are excluded.
        String sqlStatement = "select STOP.STOP_ID, STOP.ROUTECONTROL_ID, STOP.STOPNUMBER, ROUTECONTROL.ROUTE_ID\n" +
                "  from STOP, ROUTECONTROL\n" +
                " where STOP.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID\n" +
                "   and ROUTECONTROL.DRIVINGDATE = ?\n" +
                "   and STOP.CUSTOMER_LINK_ID = ? and\n" +
                "    ( nvl(stop.deliverypoint_id ,0)=0 or\n" +
                "      stop.deliverypoint_id  = ? )\n" +
                " and STOP.STATUS <> 1\n" +
                "  and STOP.STATUS <> 2";
        Stop stop = null;
        try
        {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, drivingDate);
            stmt.setLong(2, customerID);
            stmt.setLong(3, deliveryPointID);
            rs = stmt.executeQuery();
            // Only the first row is used. If several stops match, which one is returned depends on
            // the database's row order, because there is no ORDER BY.
            if (!rs.next())
            {
                return null;
            }
            stop = new Stop(rs.getLong(1));
            RouteControl routeControl = new RouteControl(rs.getLong(2));
            stop.setRouteControl(routeControl);
            stop.setStopNumber(rs.getInt(3));
            Route route = new Route(rs.getLong(4));
            // The route is attached to the route control that was just set, so these two steps
            // must stay in this order.
            stop.getRouteControl().setRoute(route);
        } catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
            // Errors give null, the same result as "no stop found", so callers cannot tell the two
            // apart.
            return null;
        } finally
        {
            DbUtils.close(rs, stmt);
        }


        return stop;
    }

    /**
     * Vraca Stop customera na zadanoj ruti za zadani datum voznje, bez ogranicenja na delivery point.
     *
     * @param customerID
     * @param routeID
     * @param drivingDate
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public Stop getStopForCustomerForRoute(long customerID, long routeID, Date drivingDate) throws ServerArchipelException {
        // -1 is passed as the delivery point id, which stands for the "no delivery point
        // restriction" described above.
        return getStopForCustomerForRoute(customerID, routeID, drivingDate, -1L);
    }


    /**
     * Finds the active stop (status not 1 or 2) of a customer on a route for one driving date, or
     * null when there is none.
     */
    @Override
    public Stop getStopForCustomerForRoute(long customerID, long routeID, java.sql.Date drivingDate, long deliveryPointID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Stop stop = null;
        try {

            String sqlStatement = "select S.Stop_Id,RC.ROUTECONTROL_ID, S.Stopnumber, S.services"
                    + "             from STOP S,"
                    + "             routeControl RC,"
                    + "             Route R"
                    + "            where S.Customer_Link_Id = ?"
                    + "            and R.route_id=RC.route_ID"
                    + "              and R.ROUTE_ID = ?"
                    + "              and S.ROUTECONTROL_ID = RC.Routecontrol_ID"
                    + "              and rc.drivingdate = ?"
                    + "              and S.STATUS <> 1"
                    + "             and S.STATUS <> 2";
            // With a delivery point given, stops with no delivery point also match. The fourth
            // parameter exists only in that case, so the SQL clause and its setLong must stay
            // together.
            if (deliveryPointID > 0) {
                sqlStatement += " and ((nvl(S.DELIVERYPOINT_ID, 0) = 0) or (S.DELIVERYPOINT_ID = ?)) ";
            }
            sqlStatement += " order by S.STOPNUMBER asc";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, routeID);
            stmt.setDate(3, drivingDate);
            if (deliveryPointID > 0) {
                stmt.setLong(4, deliveryPointID);
            }

            rs = stmt.executeQuery();
            // Only the first row is read, which is the lowest stop number because of the order by.
            // With no rows the method returns null.
            if (rs.next()) {
                stop = new Stop(rs.getLong(1));
                stop.setRouteControl(new RouteControl(rs.getLong(2)));
                stop.setStopNumber(rs.getInt(3));
                stop.setServices(rs.getInt(4));
            }

            return stop;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Builds consignment-note stops for one route on one date. Only customers with a consignment
     * note level above 0 are included, and only if they have activities in the current business
     * unit or it is their default one.
     */
    @Override
    public ArrayList<Stop> getAllStopsForConsignmentNoteGeneration(long routeID, java.sql.Date deldate) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            String sqlStatement = "select s.stopnumber,\n"
                    + "       c.customer_id,\n"
                    + "       c.customernumber,\n"
                    + "       c.name,\n"
                    + "       c.consignmentnotelevel, c.communicationmethod_id, (select cm.code from communicationmethod cm where cm.communicationmethod_id = c.communicationmethod_id), \n"
                    + "       c.consignmentnotetoemail, dp.deliverypoint_id\n"
                    + "  from routecontrol rc, stop s\n"
                    + "  left outer join deliverypoint dp\n"
                    + "    on s.deliverypoint_id = dp.deliverypoint_id , customer c \n"
                    + " where rc.route_id = ?\n"
                    + "   and rc.drivingdate = ?\n"
                    + "   and rc.routecontrol_id = s.routecontrol_id\n"
                    + "   and s.status <> ?\n"
                    + "   and s.status <> ?\n"
                    + "   and s.customer_link_id = c.customer_id\n"
                    + "   and c.consignmentnotelevel > ?\n"
                    + "   and (exists (select 1\n"
                    + "                  from customeractivities ca\n"
                    + "                 where ca.customer_id = c.customer_id\n"
                    + "                   and ca.processbusinessunit_id = ?) or\n"
                    + "        c.defaultbusinessunit_id = ?)\n"
                    + " order by s.stopnumber\n";

            stmt = con.prepareStatement(sqlStatement);
            // The parameter order follows the placeholders in the SQL. Adding or moving a
            // condition means moving the matching set call too.
            int index = 1;
            stmt.setLong(index++, routeID);
            stmt.setDate(index++, deldate);
            // stop statuses 1 and 2 are excluded
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 2);
            stmt.setInt(index++, 0);
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint for the list. It does not limit the number of
            // rows.
            ArrayList<Stop> allStops = new ArrayList<Stop>(rs.getFetchSize());
            Stop stop = null;
            while (rs.next()) {
                index = 1;
                stop = new Stop();
                stop.setStopNumber(rs.getInt(index++));
                Customer customer = new Customer(rs.getLong(index++));
                customer.setNumber(rs.getLong(index++));
                customer.setName(rs.getString(index++));
                customer.setConsignmentNoteLevel(rs.getInt(index++));
                customer.setCommunicationMethod(new CommunicationMethod(rs.getLong(index++)));
                customer.getCommunicationMethod().setCode(rs.getString(index++));
                // Only an exact "Y" turns on e-mailing; null or any other value means false.
                customer.setConsignmentnoteToEmail("Y".equals(rs.getString(index++)));
                stop.setCustomer(customer);
                long deliveryPointID = rs.getLong(index++);
                // The delivery point column comes from an outer join, so it is null when the stop
                // has none. wasNull tells that apart from a real ID, and only then are a delivery
                // point and an empty RouteStop attached.
                if (!rs.wasNull()) {
                    RouteStop routeStop = new RouteStop();
                    stop.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
                    stop.setRouteStop(routeStop);
                }

                allStops.add(stop);
            }

            return allStops;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            // On any error the failure goes to the handler and null is returned instead of a list,
            // so callers must check for null.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Same as the single-route version, but covers every route whose route number lies between
     * fromRoute and toRoute, inclusive at both ends. Rows are ordered by route number, then stop
     * number, then customer number.
     */
    @Override
    public ArrayList<Stop> getAllStopsForConsignmentNoteGeneration(int fromRoute, int toRoute, java.sql.Date deldate) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            String sqlStatement = "select s.stopnumber,\n"
                    + "       c.customer_id,\n"
                    + "       c.customernumber,\n"
                    + "       c.name,\n"
                    + "       c.consignmentnotelevel, c.communicationmethod_id, (select cm.code from communicationmethod cm where cm.communicationmethod_id = c.communicationmethod_id), \n"
                    + "       c.consignmentnotetoemail, dp.deliverypoint_id\n"
                    + "  from routecontrol rc, stop s\n"
                    + "  left outer join deliverypoint dp\n"
                    + "    on s.deliverypoint_id = dp.deliverypoint_id , customer c, route r \n"
                    + " where rc.drivingdate = ?\n"
                    + "   and rc.routecontrol_id = s.routecontrol_id\n"
                    + "   and s.status <> ?\n"
                    + "   and s.status <> ?\n"
                    + "   and s.customer_link_id = c.customer_id\n"
                    + "   and c.consignmentnotelevel > ?\n"
                    + "   and (exists (select 1\n"
                    + "                  from customeractivities ca\n"
                    + "                 where ca.customer_id = c.customer_id\n"
                    + "                   and ca.processbusinessunit_id = ?) or\n"
                    + "        c.defaultbusinessunit_id = ?)\n"
                    + "   and r.route_id = rc.route_id"
                    + "   and r.routenumber between ? and ?"
                    + " order by r.routenumber, s.stopnumber, c.customernumber\n";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setDate(index++, deldate);
            // stop statuses 1 and 2 are excluded
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 2);
            stmt.setInt(index++, 0);
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            // The route-number bounds are the last two placeholders, after the business-unit ones.
            stmt.setInt(index++, fromRoute);
            stmt.setInt(index++, toRoute);
            rs = stmt.executeQuery();
            ArrayList<Stop> allStops = new ArrayList<Stop>(rs.getFetchSize());
            Stop stop = null;
            while (rs.next()) {
                index = 1;
                stop = new Stop();
                stop.setStopNumber(rs.getInt(index++));
                Customer customer = new Customer(rs.getLong(index++));
                customer.setNumber(rs.getLong(index++));
                customer.setName(rs.getString(index++));
                customer.setConsignmentNoteLevel(rs.getInt(index++));
                customer.setCommunicationMethod(new CommunicationMethod(rs.getLong(index++)));
                customer.getCommunicationMethod().setCode(rs.getString(index++));
                customer.setConsignmentnoteToEmail("Y".equals(rs.getString(index++)));
                stop.setCustomer(customer);
                long deliveryPointID = rs.getLong(index++);
                if (!rs.wasNull()) {
                    RouteStop routeStop = new RouteStop();
                    stop.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
                    stop.setRouteStop(routeStop);
                }

                allStops.add(stop);
            }

            return allStops;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void processScanBagTag(long bagTagID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {

            String sqlStatement = "update stop s\n"
                    + "   set s.sortingstatus      = ?,\n"
                    + "       s.soilcountstartdate =\n"
                    + "       (nvl(s.soilcountstartdate, ?)),\n"
                    + "       s.timestamp = ?,\n"
                    + "       s.systemuser_id = ?\n"
                    + " where s.stop_id = ?";

            int index = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(index++, 2);
            stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
            stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, getSysUserID());
            // The bag tag ID is bound as the stop_id, so the value passed must be a stop ID.
            stmt.setLong(index++, bagTagID);
            stmt.executeUpdate();

        } catch (Exception ex) {
            // Errors are passed to the handler and not rethrown, so a failed update or one that
            // matches no row gives the caller no sign.
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception sqle) {
                ExceptionHandlerServer.handle(sqle);
            }
        }
    }

    @Override
    public void quitScanBagTag(java.sql.Date pickUpDate, long workstationID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {

            // Sets unloading status 3 on every stop that has a bag tag scanned at this workstation
            // on the pickup date.
            String sqlStatement = "UPDATE STOP S"
                    + "    SET S.UNLOADINGSTATUS = ?, S.SYSTEMUSER_ID = ?, S.TIMESTAMP = ?"
                    + "  WHERE S.STOP_ID IN (SELECT BT.STOP_ID"
                    + "                        FROM BAGTAG BT"
                    + "                       WHERE BT.WORKSTATION_ID = ?"
                    + "                         AND BT.PICKUPDATE = ?)";

            int index = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(index++, 3);
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            // TIMESTAMP is bound here as a date, not as a full timestamp.
            stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
            stmt.setLong(index++, workstationID);
            stmt.setDate(index++, pickUpDate);
            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception sqle) {
                ExceptionHandlerServer.handle(sqle);
            }
        }
    }

    public boolean hasBagTag() {

        // Reports whether the bag tag module is enabled.
        return systemSettingsAndModulesMgr.hasModule(ABSModules.BAGTAGS);
    }

    @Override
    public Stop getNextAvailableStopForCustomerForDate(long customerID, Date drivingDate, long deliveryPointID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            // Matches stops with no route stop, or a route stop with no delivery point, or one for
            // the given delivery point. Stops on or after the driving date qualify. There is no
            // order by, so which matching stop comes first is up to the database.
            final String sqlStatement = "select s.stop_id, s.routecontrol_id, rc.route_id, rc.drivingdate"
                    + "   from stop s, routecontrol rc"
                    + "  where s.routecontrol_id = rc.routecontrol_id"
                    + "    and s.customer_link_id = ?"
                    + "    and s.status <> ?"
                    + "    and s.status <> ?"
                    + "    and rc.drivingdate >= ?"
                    + "    and (nvl(s.routestop_id, 0) = 0 or"
                    + "        (select nvl(rs.deliverypoint_id, 0)"
                    + "            from routestop rs"
                    + "           where rs.routestop_id = s.routestop_id) = 0 or"
                    + "        (select nvl(rs.deliverypoint_id, 0)"
                    + "            from routestop rs"
                    + "           where rs.routestop_id = s.routestop_id) = ?) ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);
            stmt.setInt(2, 1);
            stmt.setInt(3, 2);
            stmt.setDate(4, drivingDate);
            stmt.setLong(5, deliveryPointID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                Stop stop = new Stop(rs.getLong(1));
                stop.setRouteControl(new RouteControl(rs.getLong(2)));
                stop.getRouteControl().setRoute(new Route(rs.getLong(3)));
                stop.getRouteControl().setDrivingDate(rs.getDate(4));
                return stop;
            } else {
                // no stop found: an empty stop with ID 0
                return new Stop(0);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Follows the chain of moved stops back to the stop the given one was originally moved out of.
     */
    @Override
    public long getOriginalMovedOutStop(long stopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            // The constant 1 and the original driving date are selected but not read. Only the
            // stop_id in column 2 is used.
            final String sqlStatement = " select rc.originaldrivingdate, st.stop_id, 1 \n"
                    + "  from stop st, routecontrol rc \n"
                    + " where rc.routecontrol_id = st.routecontrol_id \n"
                    + "   and st.status = 2 \n"
                    + "   and st.movedtostop_id = ? \n"
                    + " ";

            stmt = con.prepareStatement(sqlStatement);

            int movedStop = 1;
            long nextStopID = 0;
            long actualizedStopID = stopID;

            // Walks back one hop per query: if stop 30 was moved into 40 and 40 into 50, calling
            // with 50 finds 40, then 30, and returns 30. A stop that was never moved in returns
            // its own ID.
            while (movedStop == 1) {
                // Reset before each query so the loop ends on the first stop that no status-2 stop
                // points to via movedtostop_id. A cycle of moved stops in the data would never end
                // this loop.
                movedStop = 0;
                stmt.setLong(1, actualizedStopID);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    nextStopID = rs.getLong(2);
                    actualizedStopID = nextStopID;
                    movedStop = 1;
                }
                DbUtils.close(rs);
                rs = null;
            }
            return actualizedStopID;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            // -1 is returned on any failure, so callers can tell it apart from a real stop ID.
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Follows the chain of moved stops forward to the last stop the given one was moved into.
     */
    @Override
    public long getFinalMovedInStop(long stopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            final String sqlStatement = " select st.movedtostop_id \n"
                    + "   from stop st, routecontrol rc \n"
                    + "  where rc.routecontrol_id = st.routecontrol_id \n"
                    + "    and st.stop_id = ? ";

            stmt = con.prepareStatement(sqlStatement);

            int movedStop = 1;
            long nextStopID = 0;
            long actualizedStopID = stopID;

            // Each pass runs the same prepared statement with a new ID. The result set is closed
            // inside the loop so only one is open at a time. A cycle in movedtostop_id would loop
            // forever.
            while (movedStop == 1) {
                movedStop = 0;
                stmt.setLong(1, actualizedStopID);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    nextStopID = rs.getLong(1);
                    // A null or 0 movedtostop_id reads as 0 and ends the chain, so the last stop
                    // with no onward move is returned. With 30 moved to 40 and 40 moved to 50,
                    // calling with 30 returns 50.
                    if (nextStopID > 0) {
                        actualizedStopID = nextStopID;
                        movedStop = 1;
                    }
                } else {
                    // An ID with no matching stop also ends the walk, so an unknown ID is returned
                    // unchanged.
                    movedStop = 0;
                }
                DbUtils.close(rs);
                rs = null;
            }
            return actualizedStopID;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public String getRouteDescAndRCDrivingDateForStop(long stopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String result = null;

        try {

            final String sqlStatement = " select st.stopnumber, rc.drivingdate, r.routenumber \n"
                    + "   from route r, routecontrol rc, stop st \n"
                    + "  where st.routecontrol_id = rc.routecontrol_id \n"
                    + "    and r.route_id = rc.route_id \n"
                    + "    and st.stop_id = ? \n"
                    + " ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, stopID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // The text is the stop number, the driving date and the route number, separated by
                // six spaces each. With no stop found it is null.
                result = rs.getInt(1) + "      " + rs.getDate(2) + "      " + rs.getLong(3);
            }

            return result;

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList getStopsForMoveStopLogging(Date startDate, long customerNumber, String deliveryPointCode,
            int stopStatus, boolean isMovedInOrOut) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = new ArrayList();

        try {

            final String sqlStatement = " select st.stop_id \n"
                    + "   from routecontrol rc, route r, stop st \n"
                    + "  where rc.route_id = r.route_id \n"
                    + "    and rc.routecontrol_id = st.routecontrol_id \n"
                    + "    and rc.drivingdate " + (isMovedInOrOut ? " = " : ">") + " ? \n"
                    + "    and st.routecontrol_id = rc.routecontrol_id \n"
                    + "    and st.status = ? \n"
                    + "    and st.customer_link_id = \n"
                    + "        (select c.customer_id from customer c where c.customernumber = ?) \n"
                    + "    and st.deliverypoint_id = \n"
                    + "        (select dp.deliverypoint_id from deliverypoint dp where dp.code = ? and dp.customer_id = (select c.customer_id from customer c where c.customernumber = ?)) ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setDate(1, startDate);
            stmt.setInt(2, stopStatus);
            stmt.setLong(3, customerNumber);
            stmt.setString(4, deliveryPointCode);
            stmt.setLong(5, customerNumber);
            rs = stmt.executeQuery();
            while (rs.next()) {
                result.add(rs.getLong(1));
            }

            return result;

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList getStopNumberAndRouteForDelDateCustDelPoint(Date deliveryDate,
            long customerID, long delpID, boolean active) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Date currentDate = new Date(System.currentTimeMillis());
        ArrayList result = new ArrayList();

        try {

            String sqlStatement = " select st.stopnumber, rc.route_id \n"
                    + "   from stop st, routecontrol rc, routestop rs \n"
                    + "  where st.routestop_id = rs.routestop_id \n"
                    + "    and st.routecontrol_id = rc.routecontrol_id \n"
                    + "    and rc.drivingdate = ? \n"
                    + "    and rs.deliverypoint_id = ?\n"
                    + "    and rs.customer_id = ? \n"
                    + " ";
            // When active, the route stop must be valid today: active from on or before today and
            // inactive only after today. The same current date fills both placeholders.
            if (active) {
                sqlStatement += " and rs.dateactive <= ? and rs.dateinactive > ? ";
            }

            stmt = con.prepareStatement(sqlStatement);

            stmt.setDate(1, deliveryDate);
            stmt.setLong(2, delpID);
            stmt.setLong(3, customerID);
            if (active) {
                stmt.setDate(4, currentDate);
                stmt.setDate(5, currentDate);
            }

            rs = stmt.executeQuery();
            int stopnumber = -1;
            long routeid = -1;
            // The result holds at most one pair: index 0 is the stop number (Integer) and index 1
            // is the route ID (Long). It stays empty when nothing matches or on error, since
            // errors are handled and the list is still returned.
            if (rs.next()) {
                stopnumber = rs.getInt(1);
                result.add(stopnumber);
                routeid = rs.getLong(2);
                result.add(routeid);
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public boolean isStopMovedOutForDrivingDate(long routeStopID, int stopNumber, Date drivingDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            final String sqlStatement = " select 1 \n"
                    + "  from stop st, routecontrol rc \n"
                    + " where st.routestop_id = ? \n"
                    + "   and st.stopnumber = ? \n"
                    + "   and st.routecontrol_id = rc.routecontrol_id \n"
                    + "   and rc.drivingdate = ? \n"
                    + "   and st.status = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, routeStopID);
            stmt.setInt(2, stopNumber);
            stmt.setDate(3, drivingDate);
            // Status 2 is the moved-out status, matching the status used in the moved-stop chain
            // lookups.
            stmt.setInt(4, 2);

            rs = stmt.executeQuery();
            if (rs.next()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            // Errors report false, the same as "not moved out".
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }


    @Override
    public ArrayList getMovedInStopsPerRouteControl(final long routeControlID, final long customerID, final long deliveryPointID)
            throws ServerArchipelException {
        // The connection belongs to the current transaction and is not closed here; only the
        // result set and statement are.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Stop stop = null;
        ArrayList al = new ArrayList();
        try {
            String sqlStatement = "select STOP_ID,STATUS,stopnumber, routestop_id  "
                    + "from STOP where STOP.status = ? and ROUTECONTROL_ID = ? and "
                    + "CUSTOMER_LINK_ID = ? ";
            // With no positive delivery point ID the query is not limited by delivery point. With
            // one, stops whose delivery point is null or 0 are also returned.
            if (deliveryPointID > 0) {
                sqlStatement += "and (DELIVERYPOINT_ID = ?  or (nvl(DELIVERYPOINT_ID, 0) = 0))";
            }
            stmt = con.prepareStatement(sqlStatement);

            // Parameters are bound by position, so this order must follow the placeholders, and
            // the delivery point is bound only when its clause was appended.
            int index = 1;
            stmt.setInt(index++, 3);
            stmt.setLong(index++, routeControlID);
            stmt.setLong(index++, customerID);
            if (deliveryPointID > 0) {
                stmt.setLong(index++, deliveryPointID);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                stop = new Stop(rs.getLong(1));
                stop.setStatus(rs.getInt(2));
                stop.setStopNumber(rs.getInt(3));
                stop.setRouteStop(new RouteStop(rs.getLong(4)));
                al.add(stop);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;

    }

    @Override
    public ArrayList getNormalOrMovedInStopsPerRouteControl(final long routeControlID, final long customerID, final long deliveryPointID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Stop stop = null;
        ArrayList al = new ArrayList();
        try {
            final String sqlStatement = "SELECT STOP_ID, STATUS, STOPNUMBER, ROUTESTOP_ID  "
                    + "FROM STOP WHERE (STATUS = ? OR STATUS = ?) AND ROUTECONTROL_ID = ? AND "
                    + "CUSTOMER_LINK_ID = ? "
                    + (deliveryPointID > 0 ? "AND (DELIVERYPOINT_ID = ?  OR (NVL(DELIVERYPOINT_ID, 0) = 0))"
                            : "") + " ORDER BY STATUS DESC ";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setInt(index++, 3);
            stmt.setInt(index++, 0);
            stmt.setLong(index++, routeControlID);
            stmt.setLong(index++, customerID);
            if (deliveryPointID > 0) {
                stmt.setLong(index++, deliveryPointID);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                stop = new Stop(rs.getLong(1));
                stop.setStatus(rs.getInt(2));
                stop.setStopNumber(rs.getInt(3));
                stop.setRouteStop(new RouteStop(rs.getLong(4)));

                al.add(stop);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;

    }

    @Override
    public boolean existsMovedStopsForRouteControl(final long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean retval = false;
        try {

            String sqlStatement = "select STOP_ID from STOP "
                    + "where STATUS in (3,2) and ROUTECONTROL_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlID);

            rs = stmt.executeQuery();
            // Only the existence of one matching row is tested. True means the route control has
            // at least one stop with status 2 or 3.
            if (rs.next()) {
                retval = true;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return retval;

    }

    @Override
    public ArrayList<Stop> getInactiveStopsForInactiveCustomers(final RouteControl routeControl,
            final long processingBusinessUnitID, final boolean filterOnInternalBu)
            throws ServerArchipelException {

        Connection connection = Transaction.getConnection();
        PreparedStatement statement = null;
        ResultSet rset = null;
        ArrayList<Stop> al = new ArrayList<Stop>();
        // optional filter on the internal processing business unit of the current session
        String selectInternalBusinessUnit = filterOnInternalBu ? " and CUSTOMERACTIVITIES.INTERNALPROCESSINGBU_ID = ?\n" : "";


        try {
            String sqlStatement = "select STOP.STOP_ID,\n"
                    + "       STOP.DELIVERYPOINT_ID,\n"
                    + "       STOP.CUSTOMER_LINK_ID\n"
                    + "  from STOP, CUSTOMER C\n"
                    + " where STOP.ROUTECONTROL_ID = ?\n"
                    + "   and ((C.DATEINACTIVE <= ?) or\n"
                    + "       (C.DATEACTIVE > ?) or (C.ACTIVE = 'N'))\n"
                    + "   and STOP.CUSTOMER_LINK_ID = C.CUSTOMER_ID\n"
                    + "   and exists\n"
                    + " (select CUSTOMERACTIVITIES.CUSTOMER_ID\n"
                    + "          from CUSTOMERACTIVITIES\n"
                    + "         where CUSTOMERACTIVITIES.CUSTOMER_ID = STOP.CUSTOMER_LINK_ID\n"
                    + "           and CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? " + selectInternalBusinessUnit
                    + ")\n"
                    + "   and STOP.STATUS = ?\n"
                    + "   and exists\n"
                    + " (select 1\n"
                    + "          from STRAIGHTEVENRETURN SR,\n"
                    + "               STATUS             ST,\n"
                    + "               DISTRIBUTIONPOINT  DP,\n"
                    + "               DEPARTMENT         DT\n"
                    + "         where SR.STATUS_ID = ST.STATUS_ID\n"
                    + "           and ST.CODE = ?\n"
                    + "           and SR.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\n"
                    + "           and DP.DEPARTMENT_ID = DT.DEPARTMENT_ID\n"
                    + "           and DT.CUSTOMER_ID = C.CUSTOMER_ID\n"
                    + "           and NVL(SR.STOP_ID, 0) = 0\n"
                    + "           and SR.PICKUPDATE <= ?)";

            statement = connection.prepareStatement(sqlStatement);
            // This order must match the placeholders. The driving date is bound three times, once
            // each for the inactive date, the active date and the pickup date.
            int index = 1;
            statement.setLong(index++, routeControl.getID());
            statement.setDate(index++, routeControl.getDrivingDate());
            statement.setDate(index++, routeControl.getDrivingDate());
            statement.setLong(index++, processingBusinessUnitID);
            if (filterOnInternalBu) {
                // This value is bound only when the extra clause was added to the subquery, so the
                // later indexes shift by one.
                statement.setLong(index++, this.getSession().getCurrentBusinessUnit().getID());
            }
            statement.setInt(index++, 4);
            statement.setString(index++, "10");
            statement.setDate(index++, routeControl.getDrivingDate());

            rset = statement.executeQuery();
            while (rset.next()) {
                Stop stop = null;
                int idx = 1;
                stop = new Stop(rset.getLong(idx++));
                long id = rset.getLong(idx++);
                // wasNull tells a null DELIVERYPOINT_ID apart from 0. A route stop holding the
                // delivery point is attached only when the column has a value.
                if (!rset.wasNull()) {
                    RouteStop routeStop = new RouteStop();
                    routeStop.setDeliveryPoint(new DeliveryPoint(id));
                    stop.setRouteStop(routeStop);
                }
                stop.setCustomer(new Customer(rset.getLong(idx++)));
                al.add(stop);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rset, statement);
        }
        return al;
    }

    /**
     * Delete the stops of a customer on the routes of the given route stops, for route controls after the given date.
     *
     * @param date
     * @param customerid
     * @param routeIds route stops whose routes' stops will be deleted
     * @throws ServerArchipelException
     */
    @Override
    public void deleteStopsForCustomer(final Date date, final long customerid, final ArrayList routeIds)
            throws ServerArchipelException {
        // A null or empty list returns before any connection is taken or any statement is run.
        if (routeIds == null || routeIds.isEmpty()) {
            return;
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            Iterator it = routeIds.iterator();
            while (it.hasNext()) {
                // Each element must be a RouteStop. Elements without a route are skipped.
                Route route = ((RouteStop) it.next()).getRoute();
                if (route == null) continue;
                String sqlStatement = "delete from STOP s \n" +
                        "where s.routecontrol_id in (select rc.routecontrol_id\n" +
                        "                         from routecontrol rc\n" +
                        "                         where rc.route_id = ? \n" +
                        "                         and rc.drivingdate > ?)\n" +
                        "and s.customer_link_id = ?";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, route.getID());
                stmt.setDate(2, date);
                stmt.setLong(3, customerid);

                stmt.executeUpdate();
                // The statement is closed on every pass because the variable is reassigned. The
                // finally block covers the one still open if an exception interrupts the loop.
                stmt.close();
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception sqle) {
                ExceptionHandlerServer.handle(sqle);
            }
        }
    }


    @Override
    protected void actionsAfterStorePO(final Stop stop) throws ServerArchipelException {
        // Scrutiny status is only kept up to date when the SCRUTINY module is enabled.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.SCRUTINY)) {
            updateRouteControlScrutinyStatus(stop.getID());
        }
    }

    @Override
    protected void actionsAfterCreatePO(final Stop stop) throws ServerArchipelException {
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.SCRUTINY)) {
            updateRouteControlScrutinyStatus(stop.getID());
        }

        // Internal calculation rows are only created when the stop carries both a route control
        // and a customer, because both IDs are needed.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC)
                && stop.getRouteControl() != null && stop.getCustomer() != null) {
            this.createRouteControlInternalBUForNewStop(stop.getRouteControl().getID(), stop.getCustomer().getID());
        }
    }

    /**
     * Unlike the store and create hooks, this runs the scrutiny update without checking the
     * SCRUTINY module.
     */
    protected void actionsAfterRemovePO(PersistentObject obj) throws ServerArchipelException {
        Stop stop = (Stop) obj;
        updateRouteControlScrutinyStatus(stop.getID());
    }

    private void updateRouteControlScrutinyStatus(final long stopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        ResultSet rs = null;

        try {
            // Self-join on ROUTECONTROL_ID finds the route control of the given stop, then looks
            // on it for any stop (the given one included) whose scrutiny status is neither 30 nor
            // 10 and whose status is neither 1 nor 4.
            String sqlStatement = "select distinct s1.routecontrol_id from stop s1, stop s2 "
                    + " where s1.routecontrol_id = s2.routecontrol_id "
                    + " and s2.stop_id = ? and s1.scrutinystatus != ? and s1.scrutinystatus != ?"
                    + " and s1.status not in (?, ?) ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, stopID);
            stmt.setInt(idx++, 30);
            stmt.setInt(idx++, 10);
            stmt.setInt(idx++, 1);
            stmt.setInt(idx++, 4);
            rs = stmt.executeQuery();
            // Rows from the first query decide which of the two scrutiny values the route control
            // gets: 30 when none match, 20 when at least one does.
            if (!rs.next()) {
                // no open stops left on the route control of this stop
                sqlStatement = "update routecontrol rc set rc.scrutinystatus = ? where rc.routecontrol_id = (select s.routecontrol_id from stop s where s.stop_id = ?)";
                stmt2 = con.prepareStatement(sqlStatement);
                stmt2.setInt(1, 30);
                stmt2.setLong(2, stopID);
                stmt2.execute();
            } else {
                // open stops remain on the route control
                long rcId = rs.getLong(1);
                sqlStatement = "update routecontrol rc set rc.scrutinystatus = ? where rc.routecontrol_id = ?";
                stmt2 = con.prepareStatement(sqlStatement);
                stmt2.setInt(1, 20);
                stmt2.setLong(2, rcId);
                stmt2.execute();
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                // The result set is closed before its statement, and both update statements are
                // closed as well.
                DbUtils.close(rs);
                if (stmt2 != null) {
                    stmt2.close();
                }
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

    }

	
	@Override
	public ArrayList<Stop> getStopsPerRouteForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		//We save the conditions here in order to delete them as they are used individually
		//in the below sql statements and not in the WHERE part of the sql statement with
		//the conditions together
		long routeControlID = -1;
		boolean showUndeliverableStopsFilter = false;
		boolean hasUNFCUSTOM = systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);
		boolean hasAUSCUSTOM = systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM);
		try {			
			//1. Get routeControlID
			if (conditions != null) {
				SelectionCriteria.ConditionObject co = conditions.getConditionForField("routeControl");
				if (co != null) {
					// This assumes the routeControl condition value is a Long, because the cast
					// fails for any other type. Without such a condition, the value -1 is bound
					// and no stop matches it.
					routeControlID = (Long)co.value;
					// The condition is removed so later use of the criteria does not apply it
					// again. Its value is bound directly into the SQL instead.
					conditions.removeCondition(co);
				}
			}
			
			//2. Check whether the 'show undeliverable stops' filter is toggled; if so only
			//stops with a reason code are selected
			if (conditions != null) {
				SelectionCriteria.ConditionObject co = conditions.getConditionForField("showUndeliverableStopsFilter");
				if (co != null) {
					showUndeliverableStopsFilter = true;
					// The flag's value is ignored. Any condition with this field name switches on
					// the "reason code is not null" filter.
					conditions.removeCondition(co);
				}
			}

			// The inner query STOPSPERRC counts route transactions per stop. The outer query then
			// joins document type 1 invoice headers and sums their amounts per stop and currency.
			// Doing the counts and the sums in one level would multiply each count by the number
			// of invoice headers.
			String sqlStatement = "select STOPSPERRC.STOP_ID, "
					+ "       STOPSPERRC.STOPNUMBER, "
					+ "       STOPSPERRC.ARRIVALTIME, "
					+ "       STOPSPERRC.DEPARTURETIME, "
					+ "       STOPSPERRC.CUSTOMER_ID, "
					+ "       STOPSPERRC.CUSTOMERNUMBER, "
					+ "       STOPSPERRC.CNAME, "
					+ "       STOPSPERRC.CPAYMENTMETHOD, "
					+ "       case STOPSPERRC.CONTRACTUSAGE "
					+ "         when 0 then " 
					+ "          STOPSPERRC.DATEINACTIVE" 
					+ "         else " 
					+ "          STOPSPERRC.ENDDATE" 
					+ "       end CONTRACTENDDATE,"
					+ "       STOPSPERRC.VID, "
					+ "       STOPSPERRC.VSTREET, "
					+ "       STOPSPERRC.VSTREET2, "
					+ "       STOPSPERRC.VCITY, "
					+ "       STOPSPERRC.VZIPCODE, "
					+ "       STOPSPERRC.VSTATE, "
					+ "       STOPSPERRC.REASONCODE_ID, "
					+ "       STOPSPERRC.REASONDESC, "
					+ ((hasUNFCUSTOM) ? "      (select RC.CANCELINVOICE "
							+ "         from REASONCODE RC "
							+ "        where RC.REASONCODE_ID = STOPSPERRC.REASONCODE_ID) as CANCELINVOICE," : "")//18
					+ ((hasUNFCUSTOM) ? "       GETROUTESTOPCODE((select max(RS.ROUTESTOP_ID) "
							+ "                          from ROUTESTOP RS "
							+ "                     left join STOP S on S.ROUTESTOP_ID = RS.ROUTESTOP_ID and S.STOP_ID = STOPSPERRC.STOP_ID "
							+ "                         where RS.CUSTOMER_ID = STOPSPERRC.CUSTOMER_ID "
							+ "                           and RS.DATEACTIVE <= ? and ? < RS.DATEINACTIVE)) as ROUTESTOPCODE," : "")//19
					+ "       STOPSPERRC.DELIVERYPOINT_ID, "
					+ "       STOPSPERRC.DPCODE, "
					+ "       STOPSPERRC.DPDESCRIPTION, "
					+ "       STOPSPERRC.DID, "
					+ "       STOPSPERRC.DSTREET, "
					+ "       STOPSPERRC.DSTREET2, "
					+ "       STOPSPERRC.DCITY, "
					+ "       STOPSPERRC.DZIPCODE, "
					+ "       STOPSPERRC.DSTATE, "
					+ "       STOPSPERRC.ROUTECONTROL_ID, "
					+ "       STOPSPERRC.DRIVINGDATE, "
					+ "       STOPSPERRC.SETTLEMENTSTATUS, "
					+ "       STOPSPERRC.STOPTYPE, "
					+ "       STOPSPERRC.STATUS, "
					+ "       STOPSPERRC.CHARGEDELIVERYFEE, "
					+ "       STOPSPERRC.TRAVELMINUTES, "
					+ "       STOPSPERRC.VISITMINUTES, "
					+ "       STOPSPERRC.TOTALTRANSACTIONS, "
					+ "       STOPSPERRC.TRANSACTIONSFORAPPROVAL, "
					+ "       STOPSPERRC.REJECTEDTRANSACTIONS, "
					+ "       STOPSPERRC.INVOICELINEADJTRANSACTIONS, "
					+ "       STOPSPERRC.ORDERSTRANSACTIONS, "
					+ "       STOPSPERRC.FULLCREDITTRANSACTIONS, "					
					+ "       sum(IH.CASHCOLLECTED) cashCollected, "
					+ "       sum(case "
					+ "             when (IH.REALCOLLECTIONTYPE = ?) then IH.PREBILLAMOUNT "
					+ "             else 0 "
					+ "           end) prebilledAmtCOD, "
					+ "       sum(case "
					+ "             when (IH.REALCOLLECTIONTYPE = ?) then IH.PREBILLAMOUNT "
					+ "             else 0 "
					+ "           end) prebilledAmtCharge, "
					+ "       sum(IH.TOTALPLUSADJUSTMENT) totalPlusAdj, "
					+ "       sum(IH.TOTALMINUSADJUSTMENT) totalMinusAdj, "
					+ "       sum(case "
					+ "             when (IH.REALCOLLECTIONTYPE = ?) then IH.PAYTHISAMOUNT "
					+ "             else 0 "
					+ "           end) totalAmtCOD, "
					+ "       sum(case "
					+ "             when (IH.REALCOLLECTIONTYPE = ?) then IH.PAYTHISAMOUNT "
					+ "             else 0 "
					+ "           end) totalAmtCharge, "		
					+ "       STOPSPERRC.LOSS_RUIN_AMT, "
					+ "       STOPSPERRC.SYSTEMUSER_ID, "
					+ "       STOPSPERRC.TIMESTAMP, "
					+ "       (select min(C.INVOICEAMOUNTDECIMALS) from CURRENCY  C where C.CURRENCY_ID = IH.CURRENCY_ID), "					
					 + "       (select count(1)\r\n" + 
			                "          from INVOICEHEADER I\r\n" + 
			                "          join ROUTETRANSACTION R\r\n" + 
			                "            on (R.INVOICEHEADER_ID = I.INVOICEHEADER_ID and\r\n" + 
			                "               I.ADJUSTMENTREASON_ID is null)\r\n" + 
			                "         where I.STOP_ID = STOPSPERRC.STOP_ID\r\n" + 
			                "           and R.APPROVALSTATUS = ?\r\n" + 
			                "           and R.ROUTETRANSACTIONTYPE_ID in (?, ?, ?, ?, ?, ?)) COUNT_PENDING_INVOICE_LINE_TRANSACTIONS,\r\n"+
			              "\t\t\t\t(select count(1)\r\n" + 
			                "          from INVOICEHEADER I\r\n" + 
			                "          where I.STOP_ID = STOPSPERRC.STOP_ID) COUNT_INVOICES, \r\n " 
			                		+ "       STOPSPERRC.ROUTE_ID "
					+ ((hasUNFCUSTOM) ? ",      STOPSPERRC.ROUTECODE," : "") 
					+ ((hasUNFCUSTOM) ? "       STOPSPERRC.ROUTENUMBER," : "") 
					+ ((hasUNFCUSTOM) ? "       STOPSPERRC.DESCRIPTION" : "") 	
					+ " from ( with VV_CONTRCUST as (  \r\n" + 
					"select CUSTOMER_LINK_ID, max(ENDDATE)  ENDDATE  \r\n" + 					
					"from   (select CC.CUSTOMER_LINK_ID,  \r\n" + 					
					"          first_value(CC.ENDDATE) OVER (PARTITION BY CC.CUSTOMER_LINK_ID ORDER BY CC.STARTDATE desc) ENDDATE \r\n" +
					"                                from CONTRACTCUSTOMER CC, \r\n" + 
					"                                     STOP             S, \r\n" + 
					"                                     ROUTECONTROL     RC \r\n" + 
					"                               where S.ROUTECONTROL_ID = ? \r\n" + 
					"                                 and CC.CUSTOMER_LINK_ID = S.CUSTOMER_LINK_ID \r\n" + 
					"                                 and S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID \r\n" + 
					"                                 and CC.STARTDATE <= RC.DRIVINGDATE \r\n" + 
					"                                 and CC.ENDDATE >= RC.DRIVINGDATE \r\n" + 
					"                               order by CC.STARTDATE desc)  \r\n" + 
					"   group by CUSTOMER_LINK_ID ),  \r\n" + 
					" VV_SingleCustContract as(  \r\n" + 
					"  select CUSTOMER_ID, max(DATEINACTIVE) DATEINACTIVE\r\n" + 
					"   from (select CPC.CUSTOMER_ID,              FIRST_VALUE(CPC.DATEINACTIVE) OVER(partition by CPC.CUSTOMER_ID order by CPC.DATEACTIVE desc) DATEINACTIVE \r\n" + 					
					"          from CONTRACTSPERCUSTOMER CPC, STOP S, ROUTECONTROL RC \r\n" + 
					"         where S.ROUTECONTROL_ID = ?            and CPC.CUSTOMER_ID = S.CUSTOMER_LINK_ID \r\n" + 
					"           and S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID \r\n"+
					"      order by CPC.CUSTOMER_ID,CPC.DATEACTIVE desc ) \r\n" + 
					"  group by CUSTOMER_ID)  \r\n" + 
					"        select S.STOP_ID, "
					+ "              S.STOPNUMBER, "
					+ "              S.ARRIVALTIME, "
					+ "              S.DEPARTURETIME, "
					+ "               C.CUSTOMER_ID, "
					+ "               C.CUSTOMERNUMBER, "
					+ "               C.NAME cName, "
					+ "               C.PAYMENTMETHOD cPaymentMethod, "
					+ "               C.CONTRACTUSAGE, "					
					+"                VVSCC.DATEINACTIVE, "					
					+"                VVCPC.ENDDATE, "					
					+ "                VISITADDRESS.ADDRESS_ID vId, "
					+ "               VISITADDRESS.STREET vStreet, "
					+ "               VISITADDRESS.STREET2 vStreet2, "
					+ "               VISITADDRESS.CITY vCity, "
					+ "               VISITADDRESS.ZIPCODE vZipCode, "
					+ "               VISITADDRESS.STATE vState, "
					+ "               S.REASONCODE_ID, "
					+ "               RCODE_D.DESCRIPTION reasonDesc, "
					+ "               DP.DELIVERYPOINT_ID, "
					+ "               DP.CODE dpCode, "
					+ "               DP.DESCRIPTION dpDescription, "
					+ "               DELADDRESS.ADDRESS_ID dId, "
					+ "               DELADDRESS.STREET dStreet, "
					+ "               DELADDRESS.STREET2 dStreet2, "
					+ "               DELADDRESS.CITY dCity, "
					+ "               DELADDRESS.ZIPCODE dZipcode, "
					+ "               DELADDRESS.STATE dState, "
					+ "               RCO.ROUTECONTROL_ID, "
					+ "               RCO.DRIVINGDATE, "
					+ "               RCO.SETTLEMENTSTATUS, "
					+ "               R.ROUTE_ID,"
					+ ((hasUNFCUSTOM) ? "               R.ROUTECODE," : "") 
					+ ((hasUNFCUSTOM) ? "               R.ROUTENUMBER," : "") 
					+ ((hasUNFCUSTOM) ? "               R.DESCRIPTION," : "") 
					+ "               S.STOPTYPE, "
					+ "               S.STATUS, "
					+ "               S.CHARGEDELIVERYFEE, "
					+ "               S.TRAVELMINUTES, "
					+ "               S.VISITMINUTES, "
					+ "               sum(case "
					+ "                     when (RTT.ROUTETRANSACTIONCATEGORY_ID <> 0) "
					+ "                     then 1 "
					+ "                     else 0 "
					+ "                   end) totalTransactions, "
					+ "               sum(case "
					+ "                     when (RT.APPROVALSTATUS = ?) then 1 "
					+ "                     else 0 "
					+ "                   end) transactionsForApproval, "
					+ "               sum(case "
					+ "                     when RT.APPROVALSTATUS = ? then 1 "
					+ "                     else 0 "
					+ "                   end) rejectedTransactions, "
					+ "               sum(case "
					+ "                     when (RTT.routetransactioncategory_id = 1) "
					+ "                     then 1 "
					+ "                     else 0 "
					+ "                   end) invoiceLineAdjTransactions, "
					+ "               sum(case "
					+ "                     when (RTT.routetransactioncategory_id = 2) "
					+ "                     then 1 "
					+ "                     else 0 "
					+ "                   end) ordersTransactions,  "
					+ "               sum(case "
					+ "                     when (RT.routetransactiontype_id = 707) "
					+ "                     then 1 "
					+ "                     else 0 "
					+ "                   end) fullCreditTransactions,  "
					+ "               (select sum(CASE "
					+ "                             WHEN il.adjustmentreason_id IS NULL THEN "
					+ "                              nvl(il.amount, 0) "
					+ "                             ELSE "
					+ "                              nvl(il.adjustedamount, 0) "
					+ "                           END) "
					+ "                  from invoiceline il, invoiceheader ih "
					+ "                 where il.invoiceheader_id = IH.invoiceheader_id "
					+ "                   and il.extend = 'Y' "
					+ "                   and il.invoicelinetype_id in (7, 9, 10) "
					+ "                   and IH.STOP_ID = S.STOP_ID) loss_ruin_amt, "
					+ "               S.SYSTEMUSER_ID, "
					+ "               S.TIMESTAMP "
					+ "           from STOP S "
					+ "          left outer join ROUTETRANSACTION RT on RT.STOP_ID = S.STOP_ID "
					+ "          left outer join ROUTETRANSACTIONTYPE RTT on RT.ROUTETRANSACTIONTYPE_ID = RTT.ROUTETRANSACTIONTYPE_ID "
					+ "          left outer join DELIVERYPOINT DP on S.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID "
					+ "          left outer join address DELADDRESS on DP.DELIVERYADDRESS_ID = DELADDRESS.ADDRESS_ID "
					+ "          left outer join ROUTECONTROL RCO on RCO.ROUTECONTROL_ID = S.ROUTECONTROL_ID "
					+ "          left outer join ROUTE R on R.ROUTE_ID = RCO.ROUTE_ID "
					+ "          left outer join REASONCODE_DESC RCODE_D on S.REASONCODE_ID = RCODE_D.REASONCODE_ID and RCODE_D.LANGUAGE_ID = ? "
					+ "           , "
					+ " CUSTOMER C " 
					+ "          left outer join ADDRESS VISITADDRESS on C.VISITADDRESS_ID = VISITADDRESS.ADDRESS_ID "
					+ "           left outer join VV_SingleCustContract VVSCC on VVSCC.CUSTOMER_ID = C.CUSTOMER_ID "
					+ "          left outer join VV_CONTRCUST VVCPC on VVCPC.CUSTOMER_LINK_ID = C.CUSTOMER_ID \r\n" + 
					"          where S.ROUTECONTROL_ID = ? " 
					+ "           and S.CUSTOMER_LINK_ID = C.CUSTOMER_ID"
					+ ((showUndeliverableStopsFilter) ? "           and S.REASONCODE_ID is not null" : "")
					+ "         group by S.STOP_ID, "
					+ "                  S.STOPNUMBER, "
					+ "                  S.ARRIVALTIME, "
					+ "                  S.DEPARTURETIME, "
					+ "                  C.CUSTOMER_ID, "
					+ "                  C.CUSTOMERNUMBER, "
					+ "                  C.NAME, "
					+ "                  C.PAYMENTMETHOD, "
					+ "                  C.CONTRACTUSAGE, "					
					+"                   VVSCC.DATEINACTIVE, "					
					+"                   VVCPC.ENDDATE, "					
					+ "                  VISITADDRESS.ADDRESS_ID, "
					+ "                  VISITADDRESS.STREET, "
					+ "                  VISITADDRESS.STREET2, "
					+ "                  VISITADDRESS.CITY, "
					+ "                  VISITADDRESS.ZIPCODE, "
					+ "                  VISITADDRESS.STATE, "
					+ "                  S.REASONCODE_ID, "
					+ "                  RCODE_D.DESCRIPTION, "
					+ "                  DP.DELIVERYPOINT_ID, "
					+ "                  DP.CODE, "
					+ "                  DP.DESCRIPTION, "
					+ "                  DELADDRESS.ADDRESS_ID, "
					+ "                  DELADDRESS.STREET, "
					+ "                  DELADDRESS.STREET2, "
					+ "                  DELADDRESS.CITY, "
					+ "                  DELADDRESS.ZIPCODE, "
					+ "                  DELADDRESS.STATE, "
					+ "                  RCO.ROUTECONTROL_ID, "
					+ "                  RCO.DRIVINGDATE, "
					+ "                  RCO.SETTLEMENTSTATUS, "
					+ "                  S.STOPTYPE, "
					+ "                  S.STATUS, "
					+ "                  S.CHARGEDELIVERYFEE, "
					+ "                  S.TRAVELMINUTES, "
					+ "                  S.VISITMINUTES, "
					+ "                  S.SYSTEMUSER_ID, "
					+ "                  S.TIMESTAMP, "
					+ "                  R.ROUTECODE, "
					+ "                  R.ROUTE_ID,"
					+ "                  R.ROUTENUMBER, "					
					+ "                  R.DESCRIPTION) STOPSPERRC " 
					+ " left outer join INVOICEHEADER IH " 
					+ "   on IH.STOP_ID = STOPSPERRC.STOP_ID " 
					+ "   and IH.DOCUMENTTYPE = 1 " 
					+" group by STOPSPERRC.STOP_ID, "
					+"          STOPSPERRC.STOPNUMBER, "
					+"          STOPSPERRC.ARRIVALTIME, "
					+"          STOPSPERRC.DEPARTURETIME, "
					+"          STOPSPERRC.CUSTOMER_ID, "
					+"          STOPSPERRC.CUSTOMERNUMBER, "
					+"          STOPSPERRC.CNAME, "
					+"          STOPSPERRC.CPAYMENTMETHOD, "
					+ "       case STOPSPERRC.CONTRACTUSAGE "
					+ "           when 0 then " 
					+ "           STOPSPERRC.DATEINACTIVE" 
					+ "        else " 
					+ "           STOPSPERRC.ENDDATE" 
					+ "        end, "
					+"          STOPSPERRC.VID, "
					+"          STOPSPERRC.VSTREET, "
					+"          STOPSPERRC.VSTREET2, "
					+"          STOPSPERRC.VCITY, "
					+"          STOPSPERRC.VZIPCODE, "
					+"          STOPSPERRC.VSTATE, "
					+"          STOPSPERRC.REASONCODE_ID, "
					+"          STOPSPERRC.REASONDESC, "
					+"          STOPSPERRC.DELIVERYPOINT_ID, "
					+"          STOPSPERRC.DPCODE, "
					+"          STOPSPERRC.DPDESCRIPTION, "
					+"          STOPSPERRC.DID, "
					+"          STOPSPERRC.DSTREET, "
					+"          STOPSPERRC.DSTREET2, "
					+"          STOPSPERRC.DCITY, "
					+"          STOPSPERRC.DZIPCODE, "
					+"          STOPSPERRC.DSTATE, "
					+"          STOPSPERRC.ROUTECONTROL_ID, "
					+"          STOPSPERRC.DRIVINGDATE, "
					+"          STOPSPERRC.SETTLEMENTSTATUS, "
					+"          STOPSPERRC.STOPTYPE, "
					+"          STOPSPERRC.STATUS, "
					+"          STOPSPERRC.CHARGEDELIVERYFEE, "
					+"          STOPSPERRC.TRAVELMINUTES, "
					+"          STOPSPERRC.VISITMINUTES, "
					+"          STOPSPERRC.TOTALTRANSACTIONS, "
					+"          STOPSPERRC.TRANSACTIONSFORAPPROVAL, "
					+"          STOPSPERRC.REJECTEDTRANSACTIONS, "
					+"          STOPSPERRC.INVOICELINEADJTRANSACTIONS, "
					+"          STOPSPERRC.ORDERSTRANSACTIONS, "
					+"          STOPSPERRC.FULLCREDITTRANSACTIONS, "
					+"          STOPSPERRC.LOSS_RUIN_AMT, "
					+"          STOPSPERRC.SYSTEMUSER_ID, "
					+"          STOPSPERRC.TIMESTAMP, "					
					+" 			IH.CURRENCY_ID, "
					+"           STOPSPERRC.ROUTE_ID "
					+((hasUNFCUSTOM) ? ",         STOPSPERRC.ROUTECODE," : "") 					
					+((hasUNFCUSTOM) ? "          STOPSPERRC.ROUTENUMBER," : "") 
					+((hasUNFCUSTOM) ? "          STOPSPERRC.DESCRIPTION" : "") 
					+" order by STOPSPERRC.STOPNUMBER";
			stmt = con.prepareStatement(sqlStatement);

			// Every "?" is bound by position, so the set calls below must follow the order of the
			// placeholders in the SQL text. When UNFCUSTOM is on, the ROUTESTOP subquery adds two
			// date parameters at the front. Each other parameter then shifts by two, for example
			// the first collection type moves from index 1 to index 3.
			int index = 1;

			//Set the informations for the ROUTESTOP-table in the big select-statement above
			if (hasUNFCUSTOM) {
				// The same current date is bound to both the DATEACTIVE and DATEINACTIVE
				// comparisons of the ROUTESTOP subquery.
				Date currentDate = Date.valueOf(LocalDate.now());
				stmt.setDate(index++, currentDate);
				stmt.setDate(index++, currentDate);
			}

			//Collection types for the COD and charge sums
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 2);
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 2);
			
			//Approval status and route transaction types of the pending invoice line transactions
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 701);
			stmt.setInt(index++, 702);
			stmt.setInt(index++, 703);
			stmt.setInt(index++, 704);
			stmt.setInt(index++, 705);
			stmt.setInt(index++, 706);
			
			//Routecontrol id
			stmt.setLong(index++, routeControlID);
			stmt.setLong(index++, routeControlID);
			
			//Approval statuses
			stmt.setInt(index++, 0); 
			stmt.setInt(index++, 2); 
			
			//Setting language to the descriptions
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			//And now the main one
			//Routecontrol id
			stmt.setLong(index++, routeControlID);

			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint for the list, and it may be zero. The list
			// grows as rows are added.
			ArrayList<Stop> allStops = new ArrayList<Stop>(rs.getFetchSize());
			Stop stop = null;
			int idx = 1;
			while(rs.next()) {
				idx = 1;
				// Columns are read by position in the order of the outer select. Adding, removing
				// or moving a column in the SQL needs the same change here.
				stop = new Stop(rs.getLong(idx++));
				stop.setStopNumber(rs.getInt(idx++));
				stop.setArrivalTime(rs.getTime(idx++));
				stop.setDepartureTime(rs.getTime(idx++));
				Customer customer = new Customer(rs.getLong(idx++));
				//Set the information for the customer
				customer.setNumber(rs.getLong(idx++));
				customer.setName(rs.getString(idx++));
				customer.setPaymentMethod(rs.getInt(idx++));
				Date contractEndDate = rs.getDate(idx++);
				// wasNull() refers to the getDate call just before it. A contract end date equal
				// to the ABS max date is treated as having no end date and becomes null.
				if (!rs.wasNull() && ABSDateUtils.compareSQLDates(contractEndDate,ABSDateUtils.getABSMaxDate()) == 0) {
					contractEndDate = null;
				} else {
					// The second wasNull() call still refers to the same getDate call, because no
					// other column has been read since. This check must stay before the next
					// rs.get call.
					if(hasAUSCUSTOM && !rs.wasNull()) {
						int year = ABSDateUtils.getYearNumber(contractEndDate);
						if(year == 2099) {
							// 2099 is understood as 'no end date exists' for AUS so end date is null
							contractEndDate = null;
						}
					}
				}
				customer.setContractEndDate(contractEndDate);
				long id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					customer.setVisitAddress(new Address(id));
					customer.getVisitAddress().setStreet(rs.getString(idx++));
					customer.getVisitAddress().setStreet2(rs.getString(idx++));
					customer.getVisitAddress().setCity(rs.getString(idx++));
					customer.getVisitAddress().setZipCode(rs.getString(idx++));
					customer.getVisitAddress().setState(rs.getString(idx++));
				} else {
					// With no visit address, the five address columns are skipped so the reading
					// index stays in step with the select list. The same applies to the delivery
					// address skips below.
					idx++;
					idx++;
					idx++;
					idx++;
					idx++;
				}
				stop.setCustomer(customer);
				//Reasoncode
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					stop.setReasonCode(new ReasonCode(id));
					stop.getReasonCode().setDescription(rs.getString(idx++));
					if (hasUNFCUSTOM) {
						stop.getReasonCode().setCancelInvoice(rs.getInt(idx++));
					}
				} else {
					// The description column is always skipped here. The CANCELINVOICE column
					// comes right after it and exists only when UNFCUSTOM is on, so it is skipped
					// only in that case.
					idx++;
					if (hasUNFCUSTOM)
						idx++;
				}
				// ROUTESTOPCODE is selected after CANCELINVOICE and before DELIVERYPOINT_ID. It is
				// read whether or not a reason code is present.
				if (hasUNFCUSTOM) {
					stop.setRouteStopCode(rs.getString(idx++));
				}
				long deliveryPointID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					stop.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
					stop.getDeliveryPoint().setCode(rs.getString(idx++));
					stop.getDeliveryPoint().setDescription(rs.getString(idx++));
					id = rs.getLong(idx++);
					if (!rs.wasNull()) {
						stop.getDeliveryPoint().setDeliveryAddress(new Address(id));
						stop.getDeliveryPoint().getDeliveryAddress().setStreet(rs.getString(idx++));
						stop.getDeliveryPoint().getDeliveryAddress().setStreet2(rs.getString(idx++));
						stop.getDeliveryPoint().getDeliveryAddress().setCity(rs.getString(idx++));
						stop.getDeliveryPoint().getDeliveryAddress().setZipCode(rs.getString(idx++));
						stop.getDeliveryPoint().getDeliveryAddress().setState(rs.getString(idx++));	
					} else {
						idx++;
						idx++;
						idx++;
						idx++;
						idx++;
					}
				} else {
					// With no delivery point, eight columns are skipped: code, description, the
					// address id and the five address fields. The reading index then lands on
					// ROUTECONTROL_ID.
					idx++;
					idx++;
					idx++;
					idx++;
					idx++;
					idx++;
					idx++;
					idx++;
				}
				//Routecontrol
				RouteControl rc = new RouteControl(rs.getLong(idx++));
				rc.setDrivingDate(rs.getDate(idx++));
				rc.setSettlementstatus(rs.getInt(idx++));
				stop.setRouteControl(rc);
				stop.setStopType(rs.getInt(idx++));
				stop.setStatus(rs.getInt(idx++));
				stop.setDeliveryFee(rs.getInt(idx++));
				stop.setTravelMinutes(rs.getInt(idx++));
				stop.setVisitMinutes(rs.getInt(idx++));
				stop.setNoOfTotalTransactions(rs.getInt(idx++));
				stop.setNoOfTransactionsForApproval(rs.getInt(idx++));
				stop.setNoOfRejectedTransactions(rs.getInt(idx++));
				stop.setNoOfInvoiceLineAdjTransactions(rs.getInt(idx++));
				stop.setNoOfOrderTransactions(rs.getInt(idx++));
				stop.setNoOfFullCreditTransactions(rs.getInt(idx++));
				stop.setCashCollected(rs.getDouble(idx++));
				stop.setPrebilledAmountCOD(rs.getDouble(idx++));
				stop.setPrebilledAmountCharge(rs.getDouble(idx++));
				stop.setTotalPlusAdjustments(rs.getDouble(idx++));
				stop.setTotalMinusAdjustments(rs.getDouble(idx++));
				stop.setTotalAmountCOD(rs.getDouble(idx++));
				stop.setTotalAmountCharge(rs.getDouble(idx++));
				stop.setLossAndRuinAmnt(rs.getDouble(idx++));
				stop.setSystemUserID(rs.getLong(idx++));
				stop.setTimestamp(rs.getTimestamp(idx++));
				//Set total amount undelivered if necessary
				stop.setTotalAmountUndeliveredCOD((stop.getReasonCode() != null) ? stop.getPrebilledAmountCOD() : 0);
				stop.setTotalAmountUndeliveredCharge((stop.getReasonCode() != null) ? stop.getPrebilledAmountCharge() : 0);
				
				//Invoice headers of the customer for changing the PO
				stop.setInvoiceHeaders(getInvoiceHeadersForChangePO(routeControlID, customer.getID()));
				
				//Change PO type if necessary for contract modules
				if (systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTPO)) {
					IPDContract pdContract = (IPDContract)getPersistenceDelegateByPO(Contract.class);
					int contractPOType = pdContract.getPurchaseOrderTypeForCustomer(customer.getID());
					stop.getCustomer().setContractPurchaseOrderType(contractPOType);
					stop.getCustomer().setCurrency(new Currency());
					// The currency decimals column is always present in the result set. It is read
					// only when CONTRACTPO is on and skipped otherwise, so the columns after it
					// stay aligned either way.
					stop.getCustomer().getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
				} else {
					idx++;
				}
				
				stop.setCountPendingInvoiceLineTransactions(rs.getInt(idx++));
				stop.setNoOfInvoices(rs.getInt(idx++));
				
				id = rs.getLong(idx++);
				// ROUTE_ID is always selected. The route code, number and description follow it
				// only when UNFCUSTOM is on.
				stop.getRouteControl().setRoute(new Route(id));
				if (hasUNFCUSTOM) {
					stop.getRouteControl().getRoute().setRouteCode(rs.getString(idx++));
					stop.getRouteControl().getRoute().setRouteNumber(rs.getInt(idx++));
					stop.getRouteControl().getRoute().setDescription(rs.getString( idx++));
				}
				setRouteControlSelectedFromRouteTransaction(stop);
				//Add stop to the list
				allStops.add(stop);
			}
			return allStops;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// The result set and statement are closed here. The connection comes from the
			// transaction and is not closed in this method.
			DbUtils.close(rs, stmt);
		}
		// This is reached only after an exception has been passed to the handler. Callers then
		// receive null instead of a list.
		return null;
	}


	
	/**
	 * Sets the route that was selected manually for an undelivered stop, read from the stop's route transaction.
	 */
	private void setRouteControlSelectedFromRouteTransaction(Stop stop)
	throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sqlStatement =
				"select r.ROUTENUMBER, r.ROUTECODE, rc.DRIVINGDATE, r.DESCRIPTION \n" +
				"  from routetransaction rt, routetransactiontype rtt, routeControl rc, route r\n" +
				" where rt.routetransactiontype_id = rtt.routetransactiontype_id\n" +
				"   and rtt.routetransactiontype_id = ?\n" +				
				"   and rt.stop_id = ?\n" +
				"   and rt.numbervalue3 = rc.routecontrol_id \n" +
				"    and rc.route_id = r.route_id";
			stmt = con.prepareStatement(sqlStatement);			
			// Route transaction type 202 is the type whose numbervalue3 holds the route control of
			// the manual selection.
			stmt.setLong(1, 202L);
			stmt.setLong(2, stop.getID());
			rs = stmt.executeQuery();
			// Only the first row is used; with no row the stop is left unchanged.
			if (rs.next())
			{
				// The DTO gets id -1 and only carries display values of the route.
				DTORoute dtoRoute = new DTORoute(-1L);
				dtoRoute.setNumber(rs.getInt(1));
				dtoRoute.setRouteCode(rs.getString(2));
				Date drivingDate = rs.getDate(3);
				if (drivingDate != null)
				{
					String dayOfTheWeek = ABSDateUtils.getDayOfTheWeek(ABSDateUtils.getABSDayOfWeek(drivingDate));
					// Capitalises the first letter and lowercases the rest, e.g. "MONDAY" becomes
					// "Monday"; an empty day name would throw here.
					dayOfTheWeek = dayOfTheWeek.substring(0, 1).toUpperCase() + dayOfTheWeek.substring(1).toLowerCase();
					dtoRoute.setDrivingDateDayOfWeek(dayOfTheWeek);
				}
				else
				{
					dtoRoute.setDrivingDateDayOfWeek("");
				}
				dtoRoute.setDescription(rs.getString(4));
				stop.setManualRouteSelectedInRouteCheckInForUndeliveredStop(dtoRoute);
			}
		}
		catch (RuntimeException re)
		{
			throw re;		
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);		
			return;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	@Override
	public Stop getFirstStopForRouteControlAndCustomer(long customerID, long routeControlID) 
	throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;		
		ResultSet rs = null;
		try
		{
			String sqlStatement =
				"select st.stop_id, st.stopnumber\n" +
				"  from stop st, routecontrol rc\n" +
				" where st.routecontrol_id = rc.routecontrol_id\n" +
				"   and st.customer_link_id = ?\n" +
				"   and rc.routecontrol_id = ?\n" +
				" order by st.stop_id\n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, routeControlID);
			rs = stmt.executeQuery();
			// Rows are ordered by stop_id, so the stop with the lowest id is taken as the first
			// one.
			if (!rs.next())
				return null;
			Stop stop = new Stop(rs.getLong(1));
			stop.setStopNumber(rs.getInt(2));
			return stop;
		}
		catch (RuntimeException re)
		{
			throw re;
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	
	/**
	 * Laden der Kunden Informationen zu einem stop
	 * @param stopID  stop_id
	 * @return stop mit den Kundeninformationen
	 * @throws ServerArchipelException
	 */
	@Override
	public Stop getCustomerForStop(long stopID) throws ServerArchipelException
	{
		// Ids of zero or below are not looked up and give null.
		if (stopID <= 0)
			return null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;		
		ResultSet rs = null;
		try
		{
			String sqlStatement =
				"select st.stopnumber, cl.customer_link_id, cl.customernumber, cl.name from stop st, customer_link cl\n" +
				"where st.customer_link_id = cl.customer_link_id\n" +
				"and st.customer_link_id = cl.customer_link_id\n" +
				"and st.stop_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stopID);			 
			rs = stmt.executeQuery();
			if (!rs.next())
				return null;		
			Stop st = new Stop(stopID);
			st.setStopNumber(rs.getInt(1));			
			st.setCustomer(new Customer(rs.getLong(2)));
			st.getCustomer().setNumber(rs.getLong(3));
			st.getCustomer().setName(rs.getString(4));
			return st;
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);		
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	

	@Override
	public void updateStopsForReplacedPerson(long contactPersonID, long replaceContactPersonID) 
	throws ServerArchipelException 
	{
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try
		{
			sqlStatement = "update stop r\n" +
					"   set r.contactperson_id = ?\n" +
					" where r.contactperson_id = ?\n" +
					"   and r.routecontrol_id in\n" +
					"       (select routecontrol_id\n" +
					"          from routecontrol r\n" +
					"         where r.drivingdate > trunc(sysdate))";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, replaceContactPersonID);
			stmt.setLong(2, contactPersonID);
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);		
			return;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}	
	
	private List<InvoiceHeader> getInvoiceHeaderForStopAndCustomer(long routeControlID, long customerID)
	throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;		
		ResultSet rs = null;
		List<InvoiceHeader> invoiceHeaderList = new ArrayList<InvoiceHeader>();
		try
		{
			String sqlStatement = 
				"select IH.INVOICEHEADER_ID, " +
		       	"       IH.INVOICENUMBER, " +
		       	"       IH.SETTLEMENTREJECTREASON, " +
		       	"       IH.STATUS_ID, " +
		       	"       (select S.CODE " +
				"\t\t\t\t\t from STATUS S " +
				"\t\t\t\t\twhere S.STATUS_ID = IH.STATUS_ID), " +
				getCFsDescriptionSubSelect("IH.STATUS_ID", "STATUS", String.valueOf(getSession().getCurrentLanguage().getID())) +
				"  from INVOICEHEADER IH " +
				" where IH.ROUTECONTROL_ID = ? " +   
				"   and IH.DELTOCUSTOMER_LINK_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			stmt.setLong(2, customerID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				int index = 1;
				InvoiceHeader invoiceHeader = new InvoiceHeader(rs.getLong(index++));
				invoiceHeader.setInvoiceNumber(rs.getLong(index++));
				int settlementRejectReason = rs.getInt(index++);
				// A null settlement reject reason is stored as -999 so it is not confused with 0.
				invoiceHeader.setSettlementRejectReason(!rs.wasNull() ? settlementRejectReason : -999);
				invoiceHeader.setStatus(new Status(rs.getLong(index++)));
				invoiceHeader.getStatus().setCode(rs.getString(index++));
				// The description column is the last one, so index is read without increment; the
				// description is tied to the session's current language, the same one used in the
				// sub-select.
				invoiceHeader.getStatus().setAllDescriptions(Arrays.asList(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(index))));
				invoiceHeaderList.add(invoiceHeader);
			}
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);		
			// On a handled error the rows read so far are still returned.
			return invoiceHeaderList;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}			
		return invoiceHeaderList;
	}


	private int getNumberOfInvoiceHeadersForStopAndCustomer(long routeControlID, long customerID)
	throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;		
		ResultSet rs = null;
		try
		{
			String sqlStatement = 
				"select count(IH.INVOICEHEADER_ID) " +
				"  from INVOICEHEADER IH " +
				" where IH.ROUTECONTROL_ID = ? " +   
				"   and IH.DELTOCUSTOMER_LINK_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			stmt.setLong(2, customerID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return 0;
			// count always yields one row, so the zero branch only covers an empty result set.
			return rs.getInt(1);
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);		
			return 0;		
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}	
	}
	

	@Override
	public ArrayList<InvoiceHeader> getInvoiceHeadersForChangePO(long routeControlID, long customerID)
	throws ServerArchipelException
	{
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// Capacity 2 is only an initial size; more headers are still added.
		ArrayList<InvoiceHeader> invoiceHeaders = new ArrayList<InvoiceHeader>(2);
		try
		{
			final String sqlStatement = 
			  "select IH.INVOICEHEADER_ID, IH.INVOICENUMBER, IH.INVOICEDATE, IH.PAYTHISAMOUNT, IH.PREBILLAMOUNT, IH.STATUS_ID, IH.TOTALAMOUNTEXCLVAT, " +
			  " IHEI.LOCKANDAUTOSETTLEONRA, IH.ADJUSTMENTREASON_ID, IH.TIMESTAMP " +
			  "  from INVOICEHEADER IH left outer join INVOICEHEADEREXTRAINFO IHEI " + 
			  "  on IH.INVOICEHEADER_ID = IHEI.INVOICEHEADER_ID " +
			  " where IH.ROUTECONTROL_ID = ? " +   
			  "   and IH.DELTOCUSTOMER_LINK_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, routeControlID);
			stmt.setLong(index++, customerID);
			rs = stmt.executeQuery();
			
			IPDContractPurchaseOrder pdContractPurchaseOrder = (IPDContractPurchaseOrder) getPersistenceDelegateByPO(ContractPurchaseOrder.class);
			while (rs.next())
			{
				index = 1;
				InvoiceHeader invoiceHeader = new InvoiceHeader(rs.getLong(index++));
				invoiceHeader.setInvoiceNumber(rs.getLong(index++));
				invoiceHeader.setInvoiceDate(rs.getDate(index++));
				invoiceHeader.setPayThisAmount(rs.getDouble(index++));
				invoiceHeader.setPreBilledAmount(rs.getDouble(index++));
				invoiceHeader.setStatus(new Status(rs.getLong(index++)));
				invoiceHeader.setTotalAmountExclVAT(rs.getDouble(index++));
				// A missing extra-info row (outer join) reads as null and so counts as not locked.
				invoiceHeader.setLockAndAutoSettleOnRA("Y".equals(rs.getString(index++)));

				long reasonId = rs.getLong(index++);
				// A null adjustment reason becomes ReasonCode -1.
				if (rs.wasNull())
					reasonId = -1L;
				invoiceHeader.setAdjustmentReason(new ReasonCode(reasonId));
				invoiceHeader.setTimestamp(rs.getTimestamp(index));
				// One more query per invoice header, run while this result set is still open.
				invoiceHeader.setDummyPurchaseOrder(pdContractPurchaseOrder.getPurchaseOrderForInvoice(invoiceHeader.getID()));
				invoiceHeaders.add(invoiceHeader);
			}
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
			// On a handled error the caller gets null, not the partial list.
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return invoiceHeaders;
	}	
	
	/**
	 * Read the stop that belongs to the given route control and the customer of the delivery note.
	 * @param rc
	 * @param cdn
	 * @return the stop, or null if none is found
	 * @throws ServerArchipelException
	 */
	@Override
	public Stop getStopForCDN(RouteControl rc, ClientDeliveryNote cdn) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;		
		ResultSet rs = null;
		//Dies wird benoetigt, um in einem ersten SQL Statement einen Stop zu finden,
		//der Mehrere CDNs haben darf aber nur einer Lieferadresse (DP) zugeordnet ist
		String sqlStatement =
			"SELECT s.stop_id, s.stopnumber " +
			"  FROM stop s " +
			" WHERE s.routecontrol_id = ? " +
			"   AND S.CUSTOMER_LINK_ID = ? " +
			"   AND S.DELIVERYPOINT_ID = ? " +
			"UNION SELECT s.stop_id, s.stopnumber " +
			"  FROM stop s " +
			" WHERE s.routecontrol_id = ? " +
			"   AND S.CUSTOMER_LINK_ID = ? " +
			"   AND S.DELIVERYPOINT_ID IS NULL ";
		try
		{
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, rc.getID());
			stmt.setLong(idx++, cdn.getCustomer().getID());
			// The delivery note must have a customer and a delivery point; a null one throws
			// inside the try and ends in the handler, returning null.
			stmt.setLong(idx++, cdn.getDeliveryPoint().getID());
			
			// The second branch repeats the route control and customer values, so the parameters
			// are five, not three.
			stmt.setLong(idx++, rc.getID());
			stmt.setLong(idx++, cdn.getCustomer().getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new Exception("Could not find stop for cdn");
			
			final Stop stop = new Stop(rs.getLong(1));
			stop.setStopNumber(rs.getInt(2));
			return stop;
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);		
			return null;		
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}	
	}


	@Override
	public ArrayList<SendReportsByEmail.POEmailEntity> getStopsForContainerUsageReport(long plantID)
	throws ServerArchipelException
	{
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList<SendReportsByEmail.POEmailEntity> stops = new ArrayList<SendReportsByEmail.POEmailEntity>();
		try
		{
			final String sqlStatement = 
				"select s.stop_id, " +
				"       s.stopnumber, " +
				"       s.emailstatuscntusagerpt, " +
				"       nvl(dp.contactperson_id, c.cntusagereportcontactperson_id), " +
				"       rc.routecontrol_id, " +
				"\t\t\t\tc.customer_id, " +
				"       c.customernumber, " +
				"       c.name " +
				"  from stop s " +
				"  left outer join deliverypoint dp on s.deliverypoint_id = dp.deliverypoint_id " +
				"  , routecontrol rc, route r, customer c " +
				" where s.routecontrol_id = rc.routecontrol_id " +
				"   and rc.route_id = r.route_id " +
				"   and s.customer_link_id = c.customer_id " +
				"   and s.emailstatuscntusagerpt in (?, ?) " +
				"   and rc.pocketpcstatus = ? " +
				"   and rc.emailstatuscntusagerpt in (?, ?) " +
				"   and s.status not in (?, ?) " +
				"   and rc.plant_id = ? " +
        " order by rc.drivingdate, r.routenumber, s.stopnumber";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// Seven status values in the order of the placeholders: stop email status 1 or 2,
			// route control pocket PC status 2, route control email status 1 or 2, and stop status
			// not 1 or 2.
			stmt.setInt(idx++, 1);
			stmt.setInt(idx++, 2);
			stmt.setInt(idx++, 2);
			stmt.setInt(idx++, 1);
			stmt.setInt(idx++, 2);
			stmt.setInt(idx++, 1);
			stmt.setInt(idx++, 2);
			stmt.setLong(idx++, plantID);
			rs = stmt.executeQuery();
			
			while (rs.next())
			{
				idx = 1;
				long id = rs.getLong(idx++);
				int stopNumber = rs.getInt(idx++);
				int emailStatusCNTUsageRpt = rs.getInt(idx++);
				long contactPersonId = rs.getLong(idx++);
				ContactPerson contactPerson = null;
				// wasNull refers to the contact person column just read, so the check must stay
				// directly after that getLong.
				if (!rs.wasNull())
				{
					contactPerson = new ContactPerson(contactPersonId);
					genericLoadInfo(contactPerson);
				}
				long routeControlID = rs.getLong(idx++);
				long customerID = rs.getLong(idx++);
				long customerNumber = rs.getLong(idx++);
				String customerName = rs.getString(idx++);
				SendReportsByEmail.POEmailEntity stopEmailEntity = new SendReportsByEmail.POEmailEntity(
						id,
						stopNumber,
						customerNumber,
						customerName,
						contactPerson == null ? -999L: contactPerson.getContactPersonNumber(), 
						contactPerson == null ? null: contactPerson.getName(), 
						contactPerson == null ? null: contactPerson.getEMail(), 
						emailStatusCNTUsageRpt == 2, 
						-1);
				stopEmailEntity.setRouteControlID(routeControlID);
				stopEmailEntity.setCustomerID(customerID);
				stops.add(stopEmailEntity);
			}
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
			// On a handled error the caller gets null, not an empty list.
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return stops;
	}

	@Override
	public void updateStopForPDFCntUsageReportGeneration(long stopId, String pdfDocCntRpt) 
	throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try
		{
			sqlStatement =
				"update stop s " +
        "   set s.emailstatuscntusagerpt = ?, " +
        "       s.pdfdoccntrpt = ?, " +
        "       s.systemuser_id = ?, " +
        "       s.timestamp =? " +
        "  where s.stop_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// Sets the stop's email status to 2, the value the container usage report query
			// matches together with 1.
			stmt.setInt(idx++, 2);
			stmt.setString(idx++, pdfDocCntRpt);
			stmt.setLong(idx++, getSysUserID());
			// The timestamp is the application server's clock, not the database time.
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, stopId);
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}	

	@Override
	public boolean existsManualStopForRouteStop(long routeStopID, long routeControlID) 
	throws ServerArchipelException 
	{
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sqlStatement =
				"select 1\n" +
				" from stop s " +
				"  join routecontrol rc on s.routecontrol_id=rc.routecontrol_id " +
				" and s.routestop_id = ? " +
				" and s.routecontrol_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeStopID);
			stmt.setLong(2, routeControlID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			return true;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e); 
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}


	@Override
	public boolean routeControlHasOnlyPickUpStops(long routeControlID)
	throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;		
		ResultSet rs = null;
		try
		{
			String sqlStatement =
				"SELECT ST.STOPTYPE  " +
				" FROM STOP ST " +
				" WHERE ST.ROUTECONTROL_ID = ? " +
   			"   AND ST.STATUS NOT IN (?, ?, ?) ";
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, routeControlID);
			stmt.setInt(index++, 1);
			// Statuses 1, 2 and 4 are left out, so stops in those states do not decide the answer.
			stmt.setInt(index++, 2);
			stmt.setInt(index++, 4);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// stop type 2 is a pick-up stop
				if (rs.getInt(1) != 2)
					return false; 
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e); 
			// On a handled error the answer is false, the same as when a non-pick-up stop is
			// found.
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// An empty result (no stops in the route control, or all filtered out by status) also
		// yields true, so a route control with no counted stops reports as pick-up only.
		return true;
	}


    /**
     * Inserts the stop-vo classes in the database using a PreparedStatement's
     * batch functionality
     *
     * @param stops the stops that will be inserted
     * @throws ServerArchipelException when one occured
     */

    public void batchInsertStops(ArrayList<Stop> stops) throws ServerArchipelException {
        if (stops == null || stops.isEmpty()) {
            return;
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Only the first stop's route control is read; the id read-back below assumes the whole
        // list belongs to it.
        long rc_id = stops.get(0).getRouteControl() != null ? stops.get(0).getRouteControl().getID() : -1;
        int count = 0;
        int batchSize = 100;
        // Parameter order must match the column list: 14 placeholders after the sequence value,
        // bound strictly in the order of the idx++ calls below.
        String sql = "insert into STOP(STOP_ID, ROUTECONTROL_ID, ROUTESTOP_ID, CUSTOMER_LINK_ID, ROUTELISTINSTRUCTIONS, DELIVERYPOINT_ID,\n                          CONTACTPERSON_ID, STOPNUMBER, STATUS, CHARGEDELIVERYFEE, STOPTYPE, TRAVELMINUTES, VISITMINUTES, SYSTEMUSER_ID, TIMESTAMP)\n"
                + "\t\t\t\t  values(seq_STOP.nextval, ?, ?, ?, ?, ?, ?,?, ?, ?, ?, ?, ?, ?, ?)";
        try {
            stmt = con.prepareStatement(sql);
            for (Stop stop : stops) {
                int idx = 1;
                if (stop.getRouteControl() != null) {
                    stmt.setLong(idx++, stop.getRouteControl().getID());
                } else {
                    stmt.setNull(idx++, java.sql.Types.NUMERIC);
                }
                if (stop.getRouteStop() != null) {
                    stmt.setLong(idx++, stop.getRouteStop().getID());
                } else {
                    stmt.setNull(idx++, java.sql.Types.NUMERIC);
                }
                if (stop.getCustomer() != null) {
                    stmt.setLong(idx++, stop.getCustomer().getID());
                } else {
                    stmt.setNull(idx++, java.sql.Types.NUMERIC);
                }
                if (stop.getRouteListInstructions() != null) {
                    // Instructions go to a CLOB column, so they are streamed with their length
                    // instead of bound as a plain string.
                    stmt.setCharacterStream(idx++, new StringReader(stop.getRouteListInstructions()),
                            stop.getRouteListInstructions().length());
                } else {
                    stmt.setNull(idx++, java.sql.Types.CLOB);
                }
                if (stop.getDeliveryPoint() != null) {
                    stmt.setLong(idx++, stop.getDeliveryPoint().getID());
                } else {
                    stmt.setNull(idx++, java.sql.Types.NUMERIC);
                }
                if (stop.getContactPerson() != null) {
                    stmt.setLong(idx++, stop.getContactPerson().getID());
                } else {
                    stmt.setNull(idx++, java.sql.Types.NUMERIC);
                }

                stmt.setInt(idx++, stop.getStopNumber());
                stmt.setInt(idx++, stop.getStatus());
                stmt.setInt(idx++, stop.getDeliveryFee());
                stmt.setInt(idx++, stop.getStopType());
                stmt.setInt(idx++, stop.getTravelMinutes());
                stmt.setInt(idx++, stop.getVisitMinutes());
                stmt.setLong(idx++, getSysUserID());
                // Every row of the batch gets its own insert time, taken when it is bound.
                stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
                stmt.addBatch();
                count++;
                // Flushes every 100 rows to bound the driver's pending batch; the final
                // executeBatch after the loop sends the remainder, e.g. 250 stops run as 100, 100
                // and 50.
                if (count % batchSize == 0) {
                    stmt.executeBatch();
                }
            }
            stmt.executeBatch();

            // Ids are read back by selecting every STOP row of the first stop's route control in
            // ascending STOP_ID order and handing them out in list order. This only lines up when
            // every stop in the list shares that route control, no earlier stops exist for it, and
            // seq_STOP hands out rising values within the batch. Otherwise stops receive ids of
            // other rows. When the first stop has no route control, rc_id is -1 and no ids are
            // assigned at all.
            if (rc_id > 0) {
                // Closes the insert statement before reusing the variable for the select, so the
                // finally block only has to close the last one.
                DbUtils.close(rs, stmt);
                // assign the id to the newly created objects
                sql = "select S.STOP_ID from STOP S where S.ROUTECONTROL_ID = ? order by S.STOP_ID asc";
                stmt = con.prepareStatement(sql);
                stmt.setLong(1, rc_id);
                rs = stmt.executeQuery();
                for (Stop stop : stops) {
                    if (rs.next()) {
                        stop.setID(rs.getLong(1));
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList<Stop> getStopsForMaps(ArrayList<StopVO> stopList) throws ServerArchipelException {
        // Returns null rather than an empty list for empty or null input; callers must handle
        // both.
        if (stopList == null || stopList.isEmpty()) {
            return null;
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Stop> al = null;
        try {
            String sqlStatement
                    = " SELECT s.stop_id, "
                    + "       s.stopnumber, "
                    + "       s.reasoncode_id, "
                    + "       s.arrivaltime, "
                    + "       c.customer_id, "
                    + "       c.customernumber, "
                    + "       c.name, "
                    + "       c.visitaddress_id, "
                    + "       dp.deliverypoint_id, "
                    + "       dp.description, "
                    + "       dp.gpslatitude, "
                    + "       dp.gpslongitude, "
                    + "       dp.deliveryaddress_id "
                    + "  FROM stop s "
                    + "  left outer join(deliverypoint dp "
                    + "  left outer join address a "
                    + "    on dp.deliveryaddress_id = a.address_id) on s.deliverypoint_id = dp.deliverypoint_id "
                    + "  join customer c "
                    + "    on c.customer_id = s.customer_link_id "
                    + "  join address cda "
                    + "    on cda.address_id = c.visitaddress_id "
                    + "  left outer join reasoncode RC "
                    + "    on rc.reasoncode_id = s.reasoncode_id "
                    + " where "
                    + prepareConditionsForSqlInSplitted("STOP_ID", stopList.stream().map(item -> item.getID()).collect(Collectors.toList()), stopList.size());

            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            // getFetchSize is only a capacity hint here; the list grows as rows are added.
            al = new ArrayList<Stop>(rs.getFetchSize());
            int index = 1;
            long id = -1;
            while (rs.next()) {
                index = 1;
                Stop stop = new Stop(rs.getLong(index++));
                stop.setStopNumber(rs.getInt(index++));
                id = rs.getLong(index++);
                // getLong returns 0 for SQL NULL, so wasNull is what tells a missing reason code
                // from id 0. The same pattern is used for the addresses and the delivery point.
                if (!rs.wasNull()) {
                    stop.setReasonCode(new ReasonCode(id));
                }
                stop.setArrivalTime(rs.getTime(index++));
                stop.setCustomer(new Customer(rs.getLong(index++)));
                stop.getCustomer().setNumber(rs.getLong(index++));
                stop.getCustomer().setName(rs.getString(index++));
                id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    stop.getCustomer().setVisitAddress(new Address(id));
                }

                if (stop.getCustomer().getVisitAddress() != null) {
                    genericLoad(stop.getCustomer().getVisitAddress());
                }

                id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    stop.setDeliveryPoint(new DeliveryPoint(id));
                    stop.getDeliveryPoint().setDescription(rs.getString(index++));
                    stop.getDeliveryPoint().setGpsLatitude(rs.getString(index++));
                    stop.getDeliveryPoint().setGpsLongitude(rs.getString(index++));
                    id = rs.getLong(index++);
                    if (!rs.wasNull()) {
                        stop.getDeliveryPoint().setDeliveryAddress(new Address(id));
                    }

                    if (stop.getDeliveryPoint().getDeliveryAddress() != null) {
                        genericLoad(stop.getDeliveryPoint().getDeliveryAddress());
                    }

                    // Opening hours are loaded with one extra query per stop that has a delivery
                    // point.
                    stop.getDeliveryPoint().setOpeningHours(genericLoadAll(stop.getDeliveryPoint().getID(), DeliveryPointOpeningHour.class));
                } else {
                    // Skips the four delivery point columns that were not read, keeping index
                    // aligned with the select list. Nothing is read after this, so it only matters
                    // if columns are appended later.
                    index += 4;
                }
                al.add(stop);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public boolean existsStopForCustomer(long customerID, long stopID, Date dateActive, Date dateInactive) throws ServerArchipelException {
        Connection connection = Transaction.getConnection();
        PreparedStatement statement = null;
        String sqlStatement = null;
        ResultSet resultSet = null;

        try {
            sqlStatement = "select 1 "
                    + "  from STOP S "
                    + "  join ROUTESTOP RS "
                    + "    on S.ROUTESTOP_ID = RS.ROUTESTOP_ID "
                    + "  join CUSTOMER C "
                    + "    on RS.CUSTOMER_ID = C.CUSTOMER_ID "
                    + " where C.CUSTOMER_ID = ? "
                    + "   and S.STOP_ID = ? "
                    + "   and RS.DATEACTIVE <= ? "
                    + "   and RS.DATEINACTIVE >= ?";

            statement = connection.prepareStatement(sqlStatement);
            int index = 1;
            statement.setLong(index++, customerID);
            statement.setLong(index++, stopID);
            statement.setDate(index++, dateActive);
            statement.setDate(index++, dateInactive);

            resultSet = statement.executeQuery();
            return resultSet.next();
        } catch (SQLException exception) {
            ExceptionHandlerServer.handle(exception);
        } finally {
            DbUtils.close(resultSet, statement);
        }
        // Reached only after a handled SQLException; the result then reads as "no stop".
        return false;
    }

    @Override
    public String getRouteStopCode(long routeStopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;

        try {
            sqlStatement = "select GETROUTESTOPCODE(?) "
                    + " from DUAL";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeStopID);
            rs = stmt.executeQuery();

            if (!rs.next()) {
                return null;
            }
            // A NULL function result becomes an empty string, while a missing row or a handled
            // error gives null.
            return rs.getString(1) != null ? rs.getString(1) : "";
        } catch (SQLException exception) {
            ExceptionHandlerServer.handle(exception);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public List<Long> getCustomerBySortSequence(long routeControlID, String sortSequence) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Long> foundCustomers = new ArrayList<>();

        try {
            String sqlStatement = "select C.CUSTOMER_ID "
                    + "  from STOP S "
                    + "  join ROUTESTOP RS "
                    + "    on RS.ROUTESTOP_ID = S.ROUTESTOP_ID "
                    + "  join CUSTOMER C "
                    + "    on C.CUSTOMER_ID = S.CUSTOMER_LINK_ID "
                    + " where S.ROUTECONTROL_ID = ? "
                    + "   and RS.SORTSEQUENCE = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlID);
            stmt.setString(2, sortSequence);

            rs = stmt.executeQuery();

            while (rs.next()) {
                foundCustomers.add(rs.getLong(1));
            }
        } catch (SQLException exception) {
            ExceptionHandlerServer.handle(exception);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return foundCustomers;
    }

    /**
     * Returns null when the stop has no signature or when loading fails. Only the first row is
     * used if several exist.
     */
    public DeliverySignature getDeliverySignatureByStopID(long stopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select DS.PERSONIDENTIFICATION,\r\n"
                    + "       DS.GPSTIME,\r\n"
                    + "       DS.GPSWIDTH,\r\n"
                    + "       DS.GPSLENGTH,\r\n"
                    + "       DS.BARCODE,\r\n"
                    + "       DS.SCANNEDYN,\r\n"
                    + "       DS.SCANTIMESTAMP,\r\n"
                    + "       DS.SYSTEMUSER_ID,\r\n"
                    + "       DS.TIMESTAMP\r\n"
                    + "  from DELIVERYSIGNATURE DS\r\n"
                    + " where DS.STOP_ID = ?\r\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stopID);

            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }

            int index = 1;
            DeliverySignature deliverySignature = new DeliverySignature();
            deliverySignature.setStop(new Stop(stopID));
            deliverySignature.setPersonIdentification(rs.getString(index++));
            deliverySignature.setGpsTime(rs.getString(index++));
            deliverySignature.setGpsWidth(rs.getString(index++));
            deliverySignature.setGpsLength(rs.getString(index++));
            deliverySignature.setBarcode(rs.getString(index++));
            // SCANNEDYN is a Y/N flag; anything other than "Y" in any case, including NULL, reads
            // as false.
            deliverySignature.setScannedYN("Y".equalsIgnoreCase(rs.getString(index++)));
            deliverySignature.setScanTimestamp(rs.getTimestamp(index++));
            // getLong gives 0 for a NULL SYSTEMUSER_ID.
            deliverySignature.setSystemUserID(rs.getLong(index++));
            deliverySignature.setTimestamp(rs.getTimestamp(index++));

            return deliverySignature;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public boolean existsPackingnoteForStopID(long stopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement
                    = "select pn.packingnote_id "
                    + "from packingnote pn "
                    + "where pn.stop_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stopID);

            rs = stmt.executeQuery();
            if (!rs.next()) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    @Override
    public List<DTORoute> getNewRoutesForMovingInvoiceInRouteCheckIn(long stopID, Date routeDate) throws ServerArchipelException {
        boolean hasUNFCUSTOM = systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTORoute> routes = new ArrayList<>();

        // The stop and its route control are loaded outside the try, so failures there are not
        // turned into an empty list.
        Stop stop = new Stop(stopID);
        loadInfo(stop);
        RouteControl rc = new RouteControl(stop.getRouteControl().getID());
        genericLoadInfo(rc);

        long depotID = pdDepot.getDepotIDForRouteID(rc.getRoute().getID());
        String routeCode = getRouteCode(stop.getRouteControl().getID());
        // The upper bound for candidate driving dates; routes are searched after routeDate up to
        // and including this date.
        LocalDate maxDate = getMaxDateToMoveInvoice(stop, routeCode, rc.getPlant().getID());

        try {
            String sqlStatement = "select R.ROUTE_ID, R.ROUTECODE, R.DESCRIPTION, RC.ROUTECONTROL_ID, RC.DRIVINGDATE, R.ROUTENUMBER "
                    + "  from ROUTE R "
                    + " join ROUTECONTROL RC on RC.ROUTE_ID = R.ROUTE_ID "
                    + "where RC.DRIVINGDATE > ? "
                    + "and RC.DRIVINGDATE <= ? "
                    + "and RC.SETTLEMENTSTATUS = ? "
                    + "and R.PLANT_ID = ? "
                    + "and (RC.POCKETPCSTATUS = ? or RC.POCKETPCSTATUS = ? "
                    + "and not exists " + buildSqlCheckExistRecord() + ")";

            // The depot filter is appended last, so its parameter is bound last, after the six
            // fixed ones.
            if (depotID > 0) {
                sqlStatement += " and R.DEPOT_ID = ?";
            }

            // With the UNFCUSTOM module, route controls are excluded when their latest
            // finalization has started but not ended.
            if (hasUNFCUSTOM) {
                sqlStatement += " and not exists (select 1 "
                        + "         from ROUTECONTROLFINALIZATION RCF "
                        + "        where RCF.ROUTECONTROL_ID = RC.ROUTECONTROL_ID "
                        + "          and RCF.STARTFINALIZATIONTIMESTAMP = "
                        + "              (select max(RCF1.STARTFINALIZATIONTIMESTAMP) "
                        + "                 from ROUTECONTROLFINALIZATION RCF1 "
                        + "                where RCF1.ROUTECONTROL_ID = RCF.ROUTECONTROL_ID) "
                        + "          and RCF.ENDFINALIZATIONTIMESTAMP is null)";
            }

            sqlStatement += " order by RC.DRIVINGDATE, R.ROUTE_ID, R.ROUTECODE, R.DESCRIPTION";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setDate(index++, routeDate);
            stmt.setDate(index++, Date.valueOf(maxDate));
            // Binding order: routeDate, maxDate, settlement status 1, current plant, pocket PC
            // statuses 0 and 3, then the optional depot.
            stmt.setInt(index++, 1);
            // The plant filter uses the session's current plant, while maxDate was computed with
            // the route control's plant.
            stmt.setLong(index++, ServerSessionMgr.getCurrentSession().getCurrentPlantID());
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 3);
            if (depotID > 0) {
                stmt.setLong(index, depotID);
            }

            rs = stmt.executeQuery();
            while (rs.next()) {
                routes.add(extractRouteFromResultSet(rs));
            }
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
            // On a database error the caller gets an empty list, the same result as finding no
            // routes.
            return Collections.emptyList();
        } finally {
            DbUtils.close(rs, stmt);
        }

        return routes;
    }

    private static String buildSqlCheckExistRecord() {
        return "(SELECT 1 FROM ROUTECONTROLRADOWNLOAD RCD\r\n"
                + "\t\t\t\t         where RCD.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n"
                + "\t\t\t\t         fetch first 1 row only)";
    }

    private DTORoute extractRouteFromResultSet(ResultSet rs) throws SQLException {
        int index = 1;
        DTORoute route = new DTORoute(rs.getLong(index++));
        String routeCode = rs.getString(index++);
        route.setRouteCode(routeCode != null ? routeCode : "");
        String description = rs.getString(index++);
        route.setDescription(description != null ? description : "");
        route.setRouteControlId(rs.getLong(index++));
        Date drivingDate = rs.getDate(index++);
        if (drivingDate != null) {
            String dayOfTheWeek = ABSDateUtils.getDayOfTheWeek(ABSDateUtils.getABSDayOfWeek(drivingDate));
            // Capitalizes only the first letter of the day name, e.g. "MONDAY" becomes "Monday".
            dayOfTheWeek = dayOfTheWeek.substring(0, 1).toUpperCase() + dayOfTheWeek.substring(1).toLowerCase();
            route.setDrivingDateDayOfWeek(dayOfTheWeek);
        } else {
            route.setDrivingDateDayOfWeek("");
        }
        // index is not incremented here because ROUTENUMBER is the last selected column.
        route.setNumber(rs.getInt(index));
        return route;
    }

    private Date getMinInvoiceDate(long stopID, long customerID) throws ServerArchipelException {
        int invoiceDateAssignment = systemSettingsAndModulesMgr.getIntSettingValue("INVOICEDATEASSIGNMENT");

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // With INVOICEDATEASSIGNMENT = 1, the original invoice date takes precedence when
            // present, otherwise the invoice date is used.
            String field = invoiceDateAssignment == 1 ? "NVL(IH.ORIGINALINVOICEDATE, IH.INVOICEDATE)" : "IH.INVOICEDATE";
            String sqlStatement = "select " + field + "  from INVOICEHEADER IH\n"
                    + " where IH.STOP_ID = ?\n"
                    + "   and IH.DELTOCUSTOMER_LINK_ID = ?\n"
                    + "   order by IH.INVOICEDATE\n";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stopID);
            stmt.setLong(2, customerID);

            rs = stmt.executeQuery();
            // Takes the first row ordered by INVOICEDATE, which is the earliest one. Without a
            // row, or after a handled error, the result is ABS's maximum date.
            if (rs.next()) {
                return rs.getDate(1);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ABSDateUtils.getABSMaxDate();
    }

    private List<LocalDate> getNextDatesForSameRouteDefinedInRouteControl(String routeCode, LocalDate invoiceDate, long plantId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<LocalDate> nextPossibleMaxDateList = new ArrayList<>();
        try {
            String sqlStatement = "select RC.DRIVINGDATE "
                    + "  from ROUTE R "
                    + " join ROUTECONTROL RC on RC.ROUTE_ID = R.ROUTE_ID "
                    + " where RC.DRIVINGDATE >= ? "
                    + "   and RC.DRIVINGDATE <= ? + 9 "
                    + "   and R.ROUTECODE = ? "
                    + "   and RC.PLANT_ID = ? "
                    + " order by RC.DRIVINGDATE";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setDate(index++, Date.valueOf(invoiceDate));
            stmt.setDate(index++, Date.valueOf(invoiceDate));
            stmt.setString(index++, routeCode);
            stmt.setLong(index, plantId);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Assumes DRIVINGDATE is never NULL; otherwise toLocalDate would fail and the
                // handler below would return an empty list.
                LocalDate date = rs.getDate(1).toLocalDate();
                nextPossibleMaxDateList.add(date);
            }
            return nextPossibleMaxDateList;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return Collections.emptyList();
        } finally {
            DbUtils.close(rs, stmt);
        }
    }


  @Override
  public LocalDate getMaxDateToMoveInvoice(Stop stop, String routeCode, long plantID) throws ServerArchipelException
  {
    // A value of 0 turns the limit off. Any other value is used as an index into the list of later
    // driving dates of the same route.
    int maxRouteDaysToMoveInvoice = systemSettingsAndModulesMgr.getIntSettingValue("MAXROUTEDAYSTOMOVEINVOICE");
    if (maxRouteDaysToMoveInvoice == 0)
    {// 0 - 'NO LIMIT'
      return ABSDateUtils.getABSMaxDate().toLocalDate();
    }

    // Without any invoice on this stop and customer there is nothing to anchor the limit to, so
    // the open end date is returned.
    Date minInvoiceDateSQL = getMinInvoiceDate(stop.getID(), stop.getCustomer().getID());
    if (minInvoiceDateSQL == null)
    {
      return ABSDateUtils.getABSMaxDate().toLocalDate();
    }

    LocalDate minInvoiceDate = minInvoiceDateSQL.toLocalDate();

    List<LocalDate> nextPossibleMaxDateList = null;
    // An explicit route code and plant win only when both are given. With either one missing, the
    // stop's own route control must be loaded with its route and plant, or this line throws.
    if (routeCode != null && plantID != -1)
    {
      nextPossibleMaxDateList = getNextDatesForSameRouteDefinedInRouteControl(routeCode, minInvoiceDate, plantID);
    }
    else
    {
      nextPossibleMaxDateList = getNextDatesForSameRouteDefinedInRouteControl(stop.getRouteControl().getRoute().getRouteCode(), minInvoiceDate,
        stop.getRouteControl().getPlant().getID());
    }
    // An empty list or one holding only the earliest date allows no move, so the maximum date is
    // returned. Otherwise the index is capped at the last entry: with 5 dates and a setting of 2
    // the third date is returned, and with a setting of 9 the fifth date.
    return (nextPossibleMaxDateList.isEmpty() || nextPossibleMaxDateList.size() == 1) ? ABSDateUtils.getABSMaxDate().toLocalDate() :
      nextPossibleMaxDateList.get(Math.min(maxRouteDaysToMoveInvoice, nextPossibleMaxDateList.size() - 1));
  }

  public String getRouteCode(long routeControlID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String result = null;

    try
    {
      String sqlStatement =
        "select R.ROUTECODE\n" +
          "  from ROUTECONTROL RC, ROUTE R\n" +
          " where RC.ROUTE_ID = R.ROUTE_ID\n" +
          "   and RC.ROUTECONTROL_ID = ?";

      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, routeControlID);
      rs = stmt.executeQuery();

      if (rs.next())
      {
        // An empty string means a route was found with no code, while null means the route control
        // was not found or the query failed.
        result = rs.getString(1) != null ? rs.getString(1) : "";
      }

      return result;
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
      return null;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }

  private void createRouteControlInternalBUForNewStop(long routeControlId, long customerID) throws ServerArchipelException
  {
    Connection con = null;
    PreparedStatement stmt = null;

    try
    {
      con = Transaction.getConnection();

      // The merge inserts one row per distinct internal processing unit of the customer that is
      // not yet linked to this route control. Running it twice therefore adds no duplicate rows.
      String sqlStatement = "merge into ROUTECONTROLINTERNALBU RCBU\n" +
        "using (select distinct CA.INTERNALPROCESSINGBU_ID\n" +
        "         from CUSTOMERACTIVITIES CA\n" +
        "        where CA.CUSTOMER_ID = ?\n" +
        "          and CA.INTERNALPROCESSINGBU_ID is not null) CAIB\n" +
        "on (RCBU.INTERNALPROCESSINGBU_ID = CAIB.INTERNALPROCESSINGBU_ID and RCBU.ROUTECONTROL_ID = ?)\n" +
        "when not matched then\n" +
        "  insert\n" +
        "    (ROUTECONTROL_ID, INTERNALPROCESSINGBU_ID, PACKINGSTATUS, SYSTEMUSER_ID, TIMESTAMP)\n" +
        "  values\n" +
        "    (?, CAIB.INTERNALPROCESSINGBU_ID, ?, ?, sysdate)";

      stmt = con.prepareStatement(sqlStatement);
      // The route control id is bound twice, once for the match condition and once for the
      // inserted value, so the order of the binds must follow the placeholders exactly.
      int idx = 1;
      stmt.setLong(idx++, customerID);
      stmt.setLong(idx++, routeControlId);
      stmt.setLong(idx++, routeControlId);
      stmt.setInt(idx++, 1);
      stmt.setLong(idx, getSysUserID());

      stmt.executeUpdate();
    }
    catch (Exception ex)
    {
      // Failures are passed to the handler and not rethrown here, so the caller gets no signal
      // that nothing was inserted.
      ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }

  @Override
  public Stop getStopInfoForRouteControl(long routeControlID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      String sqlStatement =
        "select S.STOP_ID, " +
          "C.CUSTOMER_ID, " +
          "C.CUSTOMERNUMBER " +
          "  from STOP S, CUSTOMER C " +
          " where S.ROUTECONTROL_ID = ? " +
          "   and S.CUSTOMER_LINK_ID = C.CUSTOMER_ID ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, routeControlID);
      rs = stmt.executeQuery();

      // Only the first matching row is read. If the route control has several stops, which one is
      // returned depends on the database row order.
      if (!rs.next())
      {
        return null;
      }
      else
      {
        int index = 1;
        Stop stop = new Stop();
        stop.setID(rs.getLong(index++));
        stop.setCustomer(new Customer(rs.getLong(index++)));
        stop.getCustomer().setNumber(rs.getLong(index));

        return stop;
      }
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
      return null;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public Stop getStopForGarmentDeliveryLogging(long stopID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Stop stop = null;

    try
    {
      // Left joins keep the stop even when it has no customer or route control. The missing
      // numbers then read as 0 and the name as null.
      String sqlStatement =
        "select S.STOPNUMBER,\r\n" +
          "       C.CUSTOMERNUMBER,\r\n" +
          "       C.NAME,\r\n" +
          "       (select R.ROUTENUMBER from ROUTE R where R.ROUTE_ID = RC.ROUTE_ID)\r\n" +
          "  from STOP S\r\n" +
          "  left outer join ROUTECONTROL RC\r\n" +
          "    on RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID\r\n" +
          "  left outer join CUSTOMER C\r\n" +
          "    on C.CUSTOMER_ID = S.CUSTOMER_LINK_ID\r\n" +
          " where S.STOP_ID = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, stopID);
      rs = stmt.executeQuery();

      if(rs.next())
      {
        int index = 1;
        stop = new Stop();
        stop.setStopNumber(rs.getInt(index++));
        stop.setCustomer(new Customer());
        stop.getCustomer().setNumber(rs.getLong(index++));
        stop.getCustomer().setName(rs.getString(index++));

        stop.setRouteControl(new RouteControl());
        stop.getRouteControl().setRoute(new Route());
        stop.getRouteControl().getRoute().setRouteNumber(rs.getInt(index++));
      }
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }

    // This is null when the stop does not exist or the query failed.
    return stop;
  }

  @Override
  public void loadStopForGPSTransactions(Stop stop) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
			String sqlStatement =
        "select S.STOPNUMBER," +
					"\t\t\t\tC.CUSTOMER_ID, " +
					"      C.CUSTOMERNUMBER, " +
					"      S.DELIVERYPOINT_ID " +
					"  from STOP S " +
					"  left outer join CUSTOMER C " +
					"   on C.CUSTOMER_ID = S.CUSTOMER_LINK_ID" +
					" where S.STOP_ID = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, stop.getID());
      rs = stmt.executeQuery();

      // The stop passed in is filled in place. When no row is found it is left unchanged.
      if (rs.next())
      {
        int index = 1;
        stop.setStopNumber(rs.getInt(index++));
				stop.setCustomer(new Customer(rs.getLong(index++)));
				stop.getCustomer().setNumber(rs.getLong(index++));
				long deliveryPointID = rs.getLong(index);
				// The null check must follow getLong directly, because getLong gives 0 for a SQL
				// null and the id alone cannot tell the two apart.
				if (rs.wasNull())
				{
					stop.setDeliveryPoint(null);
				}
				else
				{
					stop.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
				}
			}
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public int getStopNumberForStopID(long stopID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      String sqlStatement =
        " select st.stopnumber from stop st " +
          "  where st.stop_id = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, stopID);
      rs = stmt.executeQuery();

      // 0 is returned both for a missing stop and for a failed query.
      if (!rs.next())
      {
        return 0;
      }
      else
      {
        return rs.getInt(1);
      }
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
      return 0;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public Date getLastDrivingDateAfterContainerDeliveryPerCustomer(long customerID, java.sql.Date lastDeliveryDate) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      // The driving date must lie after the last delivery and not later than today. Descending
      // order makes the first row the latest such date.
      String sqlStatement =
        "select RC.DRIVINGDATE\n" +
          "  from STOP S\n" +
          "  join ROUTECONTROL RC\n" +
          "    on RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID\n" +
          " where S.CUSTOMER_LINK_ID = ?\n" +
          "   and RC.DRIVINGDATE > ? and RC.DRIVINGDATE <= ?\n" +
          "   and S.STOPTYPE in (?, ?, ?)\n" +
          " order by RC.DRIVINGDATE desc";

      stmt = con.prepareStatement(sqlStatement);

      int index = 1;
      stmt.setLong(index++, customerID);
      stmt.setDate(index++, lastDeliveryDate);
      // The upper bound uses the server's current date.
      stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
      stmt.setLong(index++, 1L);
      stmt.setLong(index++, 3L);
      stmt.setLong(index, 4L);

      rs = stmt.executeQuery();

      if (!rs.next())
      {
        return null;
      }
      else
      {
        return rs.getDate(1);
      }
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
      return null;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public List<StopVO> getNotVisitedStops(long routeControlID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<StopVO> list = new ArrayList<>();

    try
    {
      // A stop is listed only if nothing was recorded for it: no packing note or work order
      // outside the status bound at the same position, no expected straight-even return, and no
      // delivery day of the customer matching the route's weekday for the bound merchandise type.
      String sqlStatement = "select S.STOP_ID,\r\n"
                        + "       S.STOPNUMBER,\r\n"
                        + "       C.CUSTOMERNUMBER,\r\n"
                        + "       C.NAME,\r\n"
                        + "       case\r\n"
                        + "         when exists (select 1\r\n"
                        + "                 from NONBUSINESSDAY NBD\r\n"
                        + "                where NBD.NONBUSINESSDAY = RC.DRIVINGDATE\r\n"
                        + "                  and NBD.CUSTOMER_ID = S.CUSTOMER_LINK_ID\r\n"
                        + "                  and NBD.CLOSESTATUS <> ?) then\r\n"
                        + "          'Y'\r\n"
                        + "         else\r\n"
                        + "          'N'\r\n"
                        + "       end BD\r\n"
                        + "  from STOP S\r\n"
                        + "  join CUSTOMER C\r\n"
                        + "    on S.CUSTOMER_LINK_ID = C.CUSTOMER_ID\r\n"
                        + "  join ROUTECONTROL RC\r\n"
                        + "    on RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID\r\n"
                        + " where S.ROUTECONTROL_ID = ?\r\n"
                        + "   and S.STATUS <> ?\r\n"
                        + "   and not exists (select 1\r\n"
                        + "          from PACKINGNOTE PN\r\n"
                        + "         where PN.STOP_ID = S.STOP_ID\r\n"
                        + "           and PN.STATUS_ID <> ?)\r\n"
                        + "   and not exists (select 1\r\n"
                        + "          from WORKORDER WO\r\n"
                        + "         where WO.STOP_ID = S.STOP_ID\r\n"
                        + "           and WO.STATUS_ID <> ?)\r\n"
                        + "   and not exists (select 1\r\n"
                        + "          from STRAIGHTEVENRETURN SER\r\n"
                        + "         where SER.STOP_ID = S.STOP_ID\r\n"
                        + "           and SER.QTYEXPECTED > 0)\r\n"
                        + "   and not exists (select 1\r\n"
                        + "          from CUSTOMERDELIVERYDAY CDD\r\n"
                        + "          join day D\r\n"
                        + "            on D.DAY_ID = CDD.DAY_ID\r\n"
                        + "         where CDD.CUSTOMER_ID = C.CUSTOMER_ID\r\n"
                        + "           and CDD.TYPEOFMERCHADISE = ?\r\n"
                        + "           and D.DAYNUMBER = GETDAYNUMBER(RC.DRIVINGDATE))\r\n"
                        + "   and (S.STOPTYPE = ? or S.STOPTYPE = ?)";

      stmt = con.prepareStatement(sqlStatement);
      // Each bind follows the order of the placeholders: close status, route control, stop status,
      // packing note status, work order status, merchandise type, then the two stop types.
      int index = 1;
      stmt.setInt(index++, 4);
      stmt.setLong(index++, routeControlID);
      stmt.setInt(index++, 1);
      stmt.setLong(index++, appServerCache.getStatusID("PN", "40", getSession().getLocale()));
      stmt.setLong(index++, appServerCache.getStatusID("WO", "40", getSession().getLocale()));
      stmt.setInt(index++, 2);
      stmt.setInt(index++, 1);
      stmt.setInt(index, 3);

      rs = stmt.executeQuery();

      while (rs.next())
      {
        index = 1;
        StopVO stopVO = new StopVO(rs.getLong(index++));
        stopVO.setStopNo(rs.getInt(index++));
        stopVO.setCustomerNo(rs.getLong(index++));
        stopVO.setCustomerName(rs.getString(index++));
        // A Y is set when the customer has a non-business day on the driving date whose close
        // status differs from the bound one.
        stopVO.setOnNonBusinessDay("Y".equalsIgnoreCase(rs.getString(index)));
        list.add(stopVO);
      }
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }

    return list;
  }

  @Override
  public int getMaxStopNumberOfRouteControl(long routeControlID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      String sqlStatement = "select max(S.STOPNUMBER)\r\n"
                        + "  from STOP S\r\n"
                        + " where S.ROUTECONTROL_ID = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, routeControlID);
      rs = stmt.executeQuery();

      // An aggregate always returns one row, so -1 comes only from a failed query. A route control
      // without stops yields NULL, which getInt reads as 0.
      if (!rs.next())
      {
        return -1;
      }
      else
      {
        return rs.getInt(1);
      }
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
      return -1;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public List<Stop> getStopsForRouteControlAndStatusNormalOrMovedIn(long routeControlID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<Stop> stopList = new ArrayList<>();

    try
    {
      // The route control id is bound twice: once in the driving-date subquery and once in the
      // stop filter.
      String sqlStatement =
        "with RCINFO as\n" +
          " (select RC.DRIVINGDATE\n" +
          "    from ROUTECONTROL RC\n" +
          "   where RC.ROUTECONTROL_ID = ?)\n" +
          "select S.STOP_ID,\n" +
          "       S.STOPNUMBER,\n" +
          "       S.CUSTOMER_LINK_ID,\n" +
          "       CUST.CUSTOMERNUMBER,\n" +
          "       CUST.NAME,\n" +
          "       RCINFO.DRIVINGDATE,\n" +
          "       (select C.INVOICEAMOUNTDECIMALS\n" +
          "        from CURRENCY C\n" +
          "\t\t\t\t where exists (select 1 from INVOICEHEADER IH\n" +
          "           \t\t\t\t\t  where C.CURRENCY_ID = IH.CURRENCY_ID\n" +
          "          \t\t\t\t\t\t\tand IH.STOP_ID = S.STOP_ID\n" +
          "           \t\t\t\t\t\tand IH.DOCUMENTTYPE = 1))\n" +
          "  from RCINFO, STOP S\n" +
          "  join CUSTOMER CUST on CUST.CUSTOMER_ID = S.CUSTOMER_LINK_ID\n" +
          " where S.ROUTECONTROL_ID = ?\n" +
         " and S.STATUS in (0,3)";

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index++, routeControlID);
      stmt.setLong(index, routeControlID);
      rs = stmt.executeQuery();

      while (rs.next())
      {
        index = 1;
        Stop stop = new Stop(rs.getLong(index++));
        stop.setStopNumber(rs.getInt(index++));
        stop.setCustomer(new Customer(rs.getLong(index++)));
        stop.getCustomer().setNumber(rs.getLong(index++));
        stop.getCustomer().setName(rs.getString(index++));
        stop.setRouteControl(new RouteControl(routeControlID));
        stop.getRouteControl().setDrivingDate(rs.getDate(index++));
        stop.getCustomer().setCurrency(new Currency());
        stop.getCustomer().getCurrency().setInvoiceAmountDecimals(rs.getInt(index));
        stopList.add(stop);
      }
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }

    return stopList;
  }

  @Override
  public void updateStopReasonAndArrivalTime(long stopId, long reasonCodeID, boolean setArrivalTime) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    String sqlStatement = null;
    try
    {
      sqlStatement = "update STOP s "
                   + "   set S.REASONCODE_ID = ?, "
                   + "       S.ARRIVALTIME = ?, "
                   + "       S.SYSTEMUSER_ID = ?, "
                   + "       S.TIMESTAMP = ? "
                   + "  where S.STOP_ID = ?";

      stmt = con.prepareStatement(sqlStatement);

      int idx = 1;
      // A reason code of 0 or below clears the reason on the stop.
      if (reasonCodeID > 0)
      {
        stmt.setLong(idx++, reasonCodeID);
      }
      else
      {
        stmt.setNull(idx++, Types.NUMERIC);
      }
      // Passing false clears an arrival time that was already recorded, instead of leaving it as
      // it is.
      if (setArrivalTime)
      {
        stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
      } else
      {
        stmt.setNull(idx++, Types.DATE);
      }
      stmt.setLong(idx++, getSysUserID());
      stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
      stmt.setLong(idx, stopId);

      stmt.executeUpdate();
    }
    catch (SQLException e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }

  @Override
  public List<DTOUndeliverableInfo> getUndeliverableWithWrongNewRoute(long routeControlID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<DTOUndeliverableInfo> list = new ArrayList<>();

    try
    {
      // The left join is turned into an inner join by the filter on RC.POCKETPCSTATUS, so
      // transactions whose target route control is missing are not listed.
      String sqlStatement =
        "select S.STOP_ID, S.STOPNUMBER, RT.ROUTETRANSACTION_ID" +
          "   from ROUTETRANSACTION RT" +
          "   join STOP S on RT.STOP_ID = S.STOP_ID" +
          "   left join ROUTECONTROL RC on RC.ROUTECONTROL_ID = RT.NUMBERVALUE3" +
          "   left join ROUTE R on RC.ROUTE_ID = R.ROUTE_ID" +
          "  where S.ROUTECONTROL_ID = ?" +
          "    and RT.ROUTETRANSACTIONTYPE_ID = 202" +
          "    and RT.NUMBERVALUE3 > 0" +
          "    and RC.POCKETPCSTATUS != 0";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, routeControlID);

      rs = stmt.executeQuery();

      while (rs.next())
      {
        int index = 1;
        DTOUndeliverableInfo dto = new DTOUndeliverableInfo();
        dto.setUndeliverableStopId(rs.getLong(index++));
        dto.setUndeliverableStopNb(rs.getLong(index++));
        dto.setRouteTransactionId(rs.getLong(index));
        list.add(dto);
      }
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }

    return list;

  }

  @Override
  public List<Long> getNewCustomersOnRoute(long currentRouteControlID, long previousRouteControlID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<Long> list = new ArrayList<>();

    try
    {
      // NOT IN yields no rows at all if any customer link id in the subquery is null. Customers of
      // the previous route control that carry a reason code count as new.
      String sqlStatement =
        "select S1.CUSTOMER_LINK_ID " +
          " from STOP S1 " +
          "where S1.ROUTECONTROL_ID = ? " +
          "  and S1.CUSTOMER_LINK_ID not in " +
          "      (select S0.CUSTOMER_LINK_ID " +
          "         from STOP S0 " +
          "        where S0.ROUTECONTROL_ID = ? " +
          "          and S0.REASONCODE_ID is null)";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, currentRouteControlID);
      stmt.setLong(2, previousRouteControlID);

      rs = stmt.executeQuery();

      while (rs.next())
      {
        // A customer with several stops on the current route control appears once per stop.
        list.add(rs.getLong(1));
      }
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }

    return list;
  }
}

package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.States;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.ContactPersonFunction;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerExtraInfo;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.customer.CustomerRouteInfo;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.mobile.MAATemplateHeader;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStop extends PersistenceDelegate<Stop> implements IPDStop{

    private IPDRouteControl pdRouteControl;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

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
}

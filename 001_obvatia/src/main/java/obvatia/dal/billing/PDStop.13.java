package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.contract.Contract;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.contract.IPDContract;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStop extends PersistenceDelegate<Stop> implements IPDStop {
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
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
}

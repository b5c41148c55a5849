package obvatia.dal.billing;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.CharacteristicCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * <p><code>PDInvoiceHeader</code>
 * is persistent layer for InvoiceHeader object.</p>
 *
 */
@Repository
public final class PDInvoiceHeader extends PDGenericInvoiceHeader implements IPDInvoiceHeader,IOpenAmountARTransaction {

	@Override
	public List<InvoiceHeader> loadInvoiceInfoForTeapps(List<Long> invoiceHeaderIDList) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<InvoiceHeader> invoiceList = new ArrayList<InvoiceHeader>();
		try {
			// Only the two placeholders inside the INV_COMMENT subquery are bound below: first the
			// dialog code, then the characteristic code. Binding them in the other order would
			// match no flex field, and the header's own comments would be used instead.
			String sqlString = getSqlStatementForInvoiceInfoForTeapps(invoiceHeaderIDList);
			stmt = conn.prepareStatement(sqlString);
			int index = 1;
			stmt.setString(index++, "BusinessUnit");
			stmt.setString(index, CharacteristicCode.TEAPPS.getName());
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Columns are read strictly by position, so this sequence must follow the select
				// list in getSqlStatementForInvoiceInfoForTeapps column for column. Adding,
				// removing or reordering a column in one place without the other shifts every
				// later value onto the wrong setter.
				index = 1;
				InvoiceHeader invoiceHeader = new InvoiceHeader();
				invoiceHeader.setID(rs.getLong(index++));
				invoiceHeader.setInvoiceNumber(rs.getLong(index++));
				// getLong returns 0 for SQL NULL, so wasNull is the only way to tell an invoice
				// with no parent from one whose parent id is 0. The parent id is set only when the
				// column is not null.
				long parentInvoiceHeaderID = rs.getLong(index++);
				if (!rs.wasNull())
					invoiceHeader.setParentInvoiceHeaderID(parentInvoiceHeaderID);
				invoiceHeader.setTotalAmountExclVAT(rs.getDouble(index++));
				invoiceHeader.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(index++)));
				invoiceHeader.getInvoiceFrequency().setInvoiceFrequencyNumber(rs.getInt(index++));
				invoiceHeader.setInvoiceDate(rs.getDate(index++));
				invoiceHeader.setPaymentTermsDescription(rs.getString(index++));
				invoiceHeader.setCurrency(new Currency(rs.getLong(index++)));
				invoiceHeader.getCurrency().setCode(rs.getString(index++));
				invoiceHeader.setPurchaseOrder(rs.getString(index++));
				// This column is INV_COMMENT. It holds the business unit's flex field value when
				// one exists and falls back to IH.INVOICECOMMENTS otherwise.
				invoiceHeader.setInvoiceComments(rs.getString(index++));

				// Business unit details
				invoiceHeader.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(index++)));
				invoiceHeader.getInvoiceBusinessUnit().setVatNumber(rs.getString(index++));
				invoiceHeader.getInvoiceBusinessUnit().setILNNumber(rs.getLong(index++));
				invoiceHeader.getInvoiceBusinessUnit().setPlant(new Plant(rs.getLong(index++)));
				invoiceHeader.getInvoiceBusinessUnit().setDescription(rs.getString(index++));
				invoiceHeader.getInvoiceBusinessUnit().getPlant().setDescription(rs.getString(index++));
				invoiceHeader.getInvoiceBusinessUnit().getPlant().setAddress(new Address(rs.getLong(index++)));
				invoiceHeader.getInvoiceBusinessUnit().getPlant().getAddress().setStreet(rs.getString(index++));
				invoiceHeader.getInvoiceBusinessUnit().getPlant().getAddress().setStreet2(rs.getString(index++));
				invoiceHeader.getInvoiceBusinessUnit().getPlant().getAddress().setZipCode(rs.getString(index++));
				invoiceHeader.getInvoiceBusinessUnit().getPlant().getAddress().setCity(rs.getString(index++));
				invoiceHeader.getInvoiceBusinessUnit().getPlant().setCountry(new Country(rs.getLong(index++)));
				invoiceHeader.getInvoiceBusinessUnit().getPlant().getCountry().setCode(rs.getString(index++));

				// Bill to customer details	
				invoiceHeader.setBillToCustomer(new Customer(rs.getLong(index++)));
				invoiceHeader.getBillToCustomer().setName(rs.getString(index++));
				invoiceHeader.getBillToCustomer().setNumber(rs.getLong(index++));
				invoiceHeader.setStreet1(rs.getString(index++));
				invoiceHeader.setStreet2(rs.getString(index++));
				invoiceHeader.setZipCode(rs.getString(index++));
				invoiceHeader.setCity(rs.getString(index++));
				invoiceHeader.getBillToCustomer().setCountry(new Country(rs.getLong(index++)));
				invoiceHeader.getBillToCustomer().getCountry().setCode(rs.getString(index++));
				invoiceHeader.setDeltoCustVATNumber(rs.getString(index++));
				invoiceHeader.setRequisitionNumber(rs.getString(index++));
				invoiceHeader.getBillToCustomer().setLanguage(new Language(rs.getLong(index++)));
				invoiceHeader.getBillToCustomer().getLanguage().setCode(rs.getString(index++));
				invoiceHeader.getBillToCustomer().setIlnNumber(rs.getLong(index++));
				invoiceHeader.setPayThisAmount(rs.getDouble(index++));
				
				// Deliver to customer details
				invoiceHeader.setCustomer(new Customer(rs.getLong(index++)));
				invoiceHeader.getCustomer().setEdiMethod(rs.getInt(index++));
				
				// A billing info object is always attached, even when CUSTOMERBILLINGINFO has no
				// row. In that case sendInvoiceBy is 0.
				invoiceHeader.getCustomer().setCustomerBillingInfo(new CustomerBillingInfo());
				invoiceHeader.getCustomer().getCustomerBillingInfo().setSendInvoiceBy(rs.getInt(index++));
				
				invoiceHeader.getCurrency().setInvoiceAmountDecimals(rs.getInt(index++));
				// This is the last column, so index is not advanced further.
				invoiceHeader.getCurrency().setDecimals(rs.getInt(index));
				
				invoiceList.add(invoiceHeader);
			}
		} catch (SQLException e) {
			// On an SQL error the handler is invoked. Whatever invoices were already read are
			// still returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return invoiceList;
	}

	/**
	 * Builds the select used by loadInvoiceInfoForTeapps. The select list order is the read order
	 * there. Invoices are filtered by the ids in invoiceHeaderIDList, which is passed whole with
	 * its full size as the split limit. The inner joins drop any invoice lacking extra info,
	 * currency, business unit, plant, plant address, bill-to customer, either country or bill-to
	 * language.
	 */
	private String getSqlStatementForInvoiceInfoForTeapps(List<Long> invoiceHeaderIDList) {
		return "select IH.INVOICEHEADER_ID,\n" +
		       "       IH.INVOICENUMBER,\n" +
		       "       IH.PARENTINVOICEHEADER_ID,\n" +
		       "       IH.TOTALAMOUNTEXCLVAT,\n" +
		       "       IH.INVOICEFREQUENCY_ID,\n" +
		       "       IFR.INVOICEFREQUENCYNUMBER,\n" +
		       "       IH.INVOICEDATE,\n" +
		       "       IE.PAYMENTTERMSDESCRIPTION,\n\t\t\t " +
		       "IH.CURRENCY_ID,\n" +
		       "       CY.CODE,\n" +
		       "       IH.PURCHASEORDER,\n" +
		       "       NVL((select DF.STRINGVALUE\r\n" + 
		       "             from DIALOGFLEXFIELDS DF\r\n" + 
		       "             left outer join CHARACTERISTIC C\r\n" + 
		       "               on C.CHARACTERISTIC_ID = DF.CHARACTERISTIC_ID\r\n" + 
		       "             left outer join CHARACTERISTIC_DESC CD\r\n" + 
		       "               on CD.CHARACTERISTIC_ID = C.CHARACTERISTIC_ID\r\n" + 
		       "              and CD.LANGUAGE_ID = LB.LANGUAGE_ID, DIALOGS D,\r\n" + 
		       "            BUSINESSUNIT BU\r\n" + 
		       "            where DF.DIALOG_ID = D.DIALOG_ID\r\n" + 
		       "              and D.CODE = ?\r\n" + 
		       "              and DF.ENTITY_ID = BU.BUSINESSUNIT_ID\r\n" + 
		       "              and BU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID\r\n" + 
		       "              and C.CODE = ?), IH.INVOICECOMMENTS) INV_COMMENT,\r\n" + 
		       "       IH.INVOICEBUSINESSUNIT_ID,\n" +
		       "       IBU.VATNUMBER,\n" +
		       "       IBU.ILNNUMBER,\n" +
		       "       IBU.PLANT_ID,\n" +
		       "       IBU.DESCRIPTION,\n\t\t\t " +
		       "P.NAME,\n" +
		       "       P.ADDRESS_ID,\n" +
		       "       PA.STREET,\n" +
		       "       PA.STREET2,\n" +
		       "       PA.ZIPCODE,\n" +
		       "       PA.CITY,\n" +
		       "       P.COUNTRY_ID,\n" +
		       "       CP.CODE,\n" +
		       "       IH.BILLTOCUSTOMER_LINK_ID,\n" +
		       "       BTC.NAME,\n" +
		       "       BTC.CUSTOMERNUMBER,\n" +
		       "       IH.STREET,\n" +
		       "       IH.STREET2,\n" +
		       "       IH.ZIPCODE,\n" +
		       "       IH.CITY,\n\t \t\t " +
		       "CB.COUNTRY_ID,\n" +
		       "       CB.CODE,\n" +
		       "       IE.DELTOCUSTVATNUMBER,\n" +
		       "       CEI.REQUISITIONNUMBER,\n\t\t\t " +
		       "LB.LANGUAGE_ID,\n" +
		       "       LB.CODE,\n" +
		       "       BTC.ILNNUMBER,\n" +
		       "       IH.PAYTHISAMOUNT,\n\t\t\t " +
		       "IH.DELTOCUSTOMER_LINK_ID,\n" +
		       "       DELC.EDIMETHOD,\n" +
		       "       CBI.SENDINVOICEBY,\n\t\t\t " +
		       "CY.INVOICEAMOUNTDECIMALS,\n" +
		       "\t\t\t CY.DECIMALS\n" +
		       "  from INVOICEHEADER IH\n" +
		       "  join INVOICEFREQUENCY IFR\n" +
		       "    on IH.INVOICEFREQUENCY_ID = IFR.INVOICEFREQUENCY_ID\n" +
		       "  join INVOICEHEADEREXTRAINFO IE\n" +
		       "    on IH.INVOICEHEADER_ID = IE.INVOICEHEADER_ID\n" +
		       "  join CURRENCY CY\n" +
		       "    on IH.CURRENCY_ID = CY.CURRENCY_ID\n" +
		       "  join BUSINESSUNIT IBU\n" +
		       "    on IBU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID\n" +
		       "  join PLANT P\n" +
		       "    on IBU.PLANT_ID = P.PLANT_ID\n" +
		       "  join ADDRESS PA\n" +
		       "    on P.ADDRESS_ID = PA.ADDRESS_ID\n" +
		       "  join CUSTOMER BTC\n" +
		       "    on IH.BILLTOCUSTOMER_LINK_ID = BTC.CUSTOMER_ID\n" +
		       "\tjoin COUNTRY CP\n" +
		       "    on P.COUNTRY_ID = CP.COUNTRY_ID\n" +
		       "  join COUNTRY CB\n" +
		       "    on BTC.COUNTRY_ID = CB.COUNTRY_ID\n" +
		       "  left outer join CUSTOMEREDIINFO CEI\n" +
		       "    on CEI.CUSTOMER_ID = BTC.CUSTOMER_ID\n" +
		       "  join LANGUAGES LB\n" +
		       "    on BTC.LANGUAGE_ID = LB.LANGUAGE_ID\n" +
		       "\tleft outer join CUSTOMERBILLINGINFO CBI\n" +
		       "    on IH.DELTOCUSTOMER_LINK_ID = CBI.CUSTOMER_ID\n" +
		       "  left outer join CUSTOMER DELC\n" +
		       "    on IH.DELTOCUSTOMER_LINK_ID = DELC.CUSTOMER_ID\n" +
		       "\twhere " + prepareConditionsForSqlInSplitted("IH.INVOICEHEADER_ID", invoiceHeaderIDList, invoiceHeaderIDList.size());
	}

	@Override
	public long getDelToCustomerID(long arTransactionID) throws ServerArchipelException {
		// Stays -1 only if the query returns no row. Selecting from DUAL always yields one row, so
		// when neither lookup finds an invoice the result is read from a NULL and becomes 0.
		long delToCustomerID = -1;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// COALESCE tries the invoice linked by INVOICEHEADER_ID first. Only if that is null
			// does it fall back to matching on invoice number, restricted to the document type
			// bound as the third parameter.
			String sqlStatement =
			    "select COALESCE((select IH.DELTOCUSTOMER_LINK_ID\n" +
			    "                  from INVOICEHEADER IH, ARTRANSACTION AR\n" +
			    "                 where IH.INVOICEHEADER_ID = AR.INVOICEHEADER_ID\n" +
			    "                   and AR.ARTRANSACTION_ID = ?),\n" +
			    "                (select IH.DELTOCUSTOMER_LINK_ID\n" +
			    "                   from INVOICEHEADER IH, ARTRANSACTION AR\n" +
			    "                  where IH.INVOICENUMBER = AR.INVOICENUMBER\n" +
			    "                    and AR.ARTRANSACTION_ID = ?\n" +
			    "                    and IH.DOCUMENTTYPE = ?))\n" +
			    "  from DUAL\n";
			stmt = con.prepareStatement(sqlStatement);
			// The same AR transaction id feeds both subqueries.
			stmt.setLong(1, arTransactionID);
			stmt.setLong(2, arTransactionID);
			stmt.setInt(3, 1);
			rs = stmt.executeQuery();
			if (rs.next()) delToCustomerID = rs.getLong(1);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return delToCustomerID;
	}


	@Override
	public void updateTaxStatusAndError(long invoiceHeaderID, final int taxStatus, String error) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update INVOICEHEADEREXTRAINFO IHEI " +
			                      "\t\tset IHEI.TAXSTATUS = ?,  " +
			                      "\t\t\tIHEI.ERROR = ?  where IHEI.INVOICEHEADER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setInt(index++, taxStatus);
			stmt.setString(index++, error);
			stmt.setLong(index++, invoiceHeaderID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public boolean hasToDiscardPrepOrEmblemChargeOnFirstInvoice(long customerID, boolean prepOrEmblemCharge) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		int index = 1;
		try {
			/*
			The sub-table TABLE2 by itself does not care about the values of INVOICE_ID coming from sub-table TABLE1, so we can have 0 INVOICES (cause first invoice), 1 INVOICE or more INVOICES:
			 - 0 INVOICES:
			 TABLE1 - null
			 TABLE2 - NO_CHARGE value coming from DB
			 cross join on 1 = 1 ---> (null, NO_CHARGE value coming from DB)
			 
			 - 1 INVOICE:
			 TABLE1 - INVOICE_ID value from DB
			 TABLE2 - NO_CHARGE value coming from DB
			 cross join on 1 = 1 ---> (INVOICE_ID coming from DB, NO_CHARGE value coming from DB)
			 
			 - more INVOICES are ignored (select first cause of limit of 1 invoice id selected)
			*/
			String sqlStatement = 
			    "select INVOICE_ID, NO_CHARGE "
			    + "  from (select IH.INVOICEHEADER_ID as INVOICE_ID "
			    + "          from INVOICEHEADER IH "
			    + "         where IH.INVOICETYPE = ? "
			    + "           and IH.STATUS_ID != ? "
			    + "           and IH.DELTOCUSTOMER_LINK_ID = ? "
			    + "           fetch first row only) TABLE1 "
			    + " right join (select "
			    + (prepOrEmblemCharge ? " CGC.NOEMBLEMCHARGE1STINVOICE " : " CGC.NOPREPCHARGE1STINVOICE ") + " as NO_CHARGE "
			    + "               from CUSTOMERGARMENTCHARGES CGC "
			    + "              where CGC.CUSTOMER_ID = ?) TABLE2 "
			    + "         on 1 = 1 ";
			// Parameters must follow the placeholder order: invoice type, excluded status,
			// deliver-to customer, then the customer again for CUSTOMERGARMENTCHARGES.
			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			stmt.setInt(index++, 1);
			stmt.setInt(index++, Integer.parseInt("3"));
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, customerID);
			
			rs = stmt.executeQuery();
			// Because of the right join, a row exists only when the customer has a
			// CUSTOMERGARMENTCHARGES row. Without one, no row is returned and the method returns
			// false.
			if (rs.next()){
			  index = 1;
			  //invoiceID = 0 when no invoice for the customer exists, so when first invoice has to be created
			  long invoiceID = rs.getLong(index++);
			  //get the NO_CHARGE value for both cases:
			  //- no invoice for the customer exists: retrieve NO_CHARGE value from TABLE2 subtable which has been done in table CUSTOMERGARMENTCHARGES
			  //- invoices exist for the customer: retrieve NO_CHARGE value from TABLE2 subtable which has been done in table CUSTOMERGARMENTCHARGES
			  boolean hasToDiscardCharge = rs.getBoolean(index++);
			  //hasToDiscardCharge field has a value and first invoice has to be generated: discard charge
			  return invoiceID == 0 && hasToDiscardCharge;
		  }
			
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Also reached after an SQL error is handled.
		return false;
	}

	@Override
	public boolean hasAllInvoicesTaxed(long selectedRouteControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = 
			"select count(1)\n" + 
			"  from INVOICEHEADER IH, INVOICEHEADEREXTRAINFO IHE\n" + 
			" where IH.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID\n" + 
			"   and IH.ROUTECONTROL_ID = ?\n" + 
			"   and IHE.TAXSTATUS in (?, ?, ?)";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, selectedRouteControlID);
			stmt.setInt(2, 3);
			stmt.setInt(3, 1);
			stmt.setInt(4, 0);
			
			rs = stmt.executeQuery();
			if(rs.next()){
				return rs.getInt(1) == 0 ? true : false;
			}
			return false;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public boolean hasAllInvoicesGeneratedAndTaxComplete(long selectedRouteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {	
			String sqlStatement = 
			" select count(*)," + 
			"         sum(case" + 
			"               when IHE.TAXSTATUS = ? or IHE.TAXSTATUS = ? or IHE.TAXSTATUS = ? then" + 
			"                1" + 
			"               else" + 
			"                0" + 
			"             end)" + 
			"    from INVOICEHEADER IH, INVOICEHEADEREXTRAINFO IHE" + 
			"   where IH.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID" + 
			"     and IH.ROUTECONTROL_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setInt(idx++, 2);
			stmt.setInt(idx++, 4);
			stmt.setInt(idx++, 5);
			stmt.setLong(idx++, selectedRouteID);
				
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getInt(1) > 0 && rs.getInt(1) == rs.getInt(2);
			}		
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	@Override
	public boolean existsInvoiceNotSuccessfullyTaxed(List<RouteControl> routeList) throws ServerArchipelException {
		boolean result = false;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			// One placeholder is generated per route, so the bind loop below must set exactly
			// routeList.size() ids before the status and tax values.
			String sqlStatement = "select count(*) "
													+ "  from INVOICEHEADER ih "
													+ "  join INVOICEHEADEREXTRAINFO ihe on ihe.INVOICEHEADER_ID = ih.INVOICEHEADER_ID "
													+ " where ih.ROUTECONTROL_ID in (" + getParams(routeList.size()) + ") "
													+ "   and ih.STATUS_ID != ? "
													+ "   and ihe.TAXSTATUS not in (?, ?) ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			for (RouteControl rc : routeList) {
				stmt.setLong(idx++, rc.getID());
			}
			// The cancelled status id is looked up through the cache with the session locale
			// rather than bound as a literal.
			final long statusInvoiceCancelled = appServerCache.getStatusID("IN", "3", getSession().getLocale());
			stmt.setLong(idx++, statusInvoiceCancelled);
			stmt.setInt(idx++, 2);
			stmt.setInt(idx++, 5);

			rs = stmt.executeQuery();
			if(rs.next()){
				result = rs.getInt(1) > 0;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public void updateTaxStatusForRouteControlID(long routeControlID, int taxStatus, boolean routeOnlyDeliveryInvoices) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// The extra IN clause and its two parameters are added together under the same
			// condition. Changing one without the other breaks the placeholder count.
			String sqlStatement = "update INVOICEHEADEREXTRAINFO IHE "
			                      + "   set IHE.TAXSTATUS = ? "
			                      + " where IHE.INVOICEHEADER_ID in "
			                      + "        (select IH.INVOICEHEADER_ID"
			                      + "           from INVOICEHEADER IH"
			                      + "          where IH.ROUTECONTROL_ID = ?) "
			                      + (routeOnlyDeliveryInvoices ? "" : "\tand IHE.TAXSTATUS in (?,?)");
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setInt(idx++, taxStatus);
			stmt.setLong(idx++, routeControlID);
			if(!routeOnlyDeliveryInvoices){
				stmt.setInt(idx++, 0);
				stmt.setInt(idx, 2);
			}
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	@Override
	public void updateTaxStatusForRouteControlIDBasedOnInvoiceLineExtend(long routeControlID) throws ServerArchipelException {	
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = 
			"update INVOICEHEADEREXTRAINFO IHE " + 
			"   set IHE.TAXSTATUS = case " + 
			"                         when not exists " + 
			"                                 (select 1 " + 
			"                                    from INVOICELINE IL " + 
			"                                   where IL.INVOICEHEADER_ID = " + 
			"                                         IHE.INVOICEHEADER_ID " + 
			"                                     and IL.EXTEND = ?) then " + 
			"                          ? " + 
			"                         else " + 
			"                          ? " + 
			"                       end " + 
			"  where IHE.INVOICEHEADER_ID in " + 
			"       (select IH.INVOICEHEADER_ID " + 
			"          from INVOICEHEADER IH " + 
			"         where IH.ROUTECONTROL_ID = ?) " + 
			"   and IHE.TAXSTATUS in (?, ?)";
			
			// Binding order follows the SQL text: the EXTEND flag, then the not-exists status,
			// then the else status, then the route id, then the two statuses that select which
			// rows change.
			int idx = 1;
			stmt = con.prepareStatement(sqlStatement);

			stmt.setString(idx++, "Y");
			stmt.setInt(idx++, 5);
			stmt.setInt(idx++, 4);
			stmt.setLong(idx++, routeControlID);
			stmt.setInt(idx++, 0);
			stmt.setInt(idx++, 2);
			
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public void updateInvoiceCommentsForCredit(String invoiceComment, String internalRemark, long invoiceHeaderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update INVOICEHEADER IH" + 
			                      "    set IH.INVOICECOMMENTS = ?, IH.INTERNALREMARK = ?, IH.TIMESTAMP = ?, IH.Systemuser_Id = ? " +
			                      " where IH.INVOICEHEADER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setString(index++, invoiceComment);
			stmt.setString(index++, internalRemark);
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setLong(index++, invoiceHeaderID);
			stmt.executeUpdate();          
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
}

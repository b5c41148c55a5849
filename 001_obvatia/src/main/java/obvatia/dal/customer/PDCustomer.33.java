package obvatia.dal.customer;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.ServiceTeam;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.bl.pwb.LTXSortingMethod;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCripto;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for customer data. Each method runs its query on the connection of the
 * current Transaction. Columns are read by position, so the select list and the read order must
 * change together. Exceptions go to ExceptionHandlerServer rather than propagating directly.
 */
@Repository
public final class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

	@Override
	public Customer loadCustInfoForCCT(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		Customer cust = new Customer(customerID);
		try {
    		String sqlStatement =
    			"select C.CUSTOMERNUMBER, " +
    			"\t\t\t\tC.NAME, " +
    			"\t\t\t\tCBI.PROFILENUMBER, " +
    			"\t\t\t\tA.ZIPCODE, " +
    			"\t\t\t\tC.CURRENCY_ID, " +
    			"\t\t\t\tCOU.COUNTRY_ID, " +
    			"\t\t\t\tCOU.CODE, BU.PLANT_ID " +
    			"  from CUSTOMER C " +
    			"  join CUSTOMERBILLINGINFO CBI on CBI.CUSTOMER_ID = C.CUSTOMER_ID " +
    			" join ADDRESS A on A.ADDRESS_ID = C.INVOICEADDRESS_ID " +
    			" join COUNTRY COU on COU.COUNTRY_ID = C.COUNTRY_ID " +
    			" join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = C.DEFAULTINVOICEBUSINESSUNIT_ID " +
    			"where C.CUSTOMER_ID = ?";
    			
    		stmt = con.prepareStatement(sqlStatement);
    		stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
    		if (rs.next()) {
    			int index = 1;
    			cust.setNumber(rs.getLong(index++));
    			cust.setName(rs.getString(index++));
    			cust.setCustomerBillingInfo(new CustomerBillingInfo());
    			// The stored profile number is decrypted before it is kept on the billing info.
    			cust.getCustomerBillingInfo().setProfileNumber(ABSCripto.decryptPassword(rs.getString(index++)));
    			String zipCode = rs.getString(index++);
    			// An invoice address is attached only when a zip code is present. Otherwise
    			// getInvoiceAddress() is left as it was.
    			if (!ABSStringUtils.isEmpty(zipCode)) {
    				cust.setInvoiceAddress(new Address());
    				cust.getInvoiceAddress().setZipCode(zipCode);
    			}
    			cust.setCurrency(new Currency(rs.getLong(index++)));
    			cust.setCountry(new Country(rs.getLong(index++)));
    			cust.getCountry().setCode(rs.getString(index++));
				BusinessUnit invoiceBU = new BusinessUnit();
				// Column 8, BU.PLANT_ID, is the last one, so index is not advanced here.
				invoiceBU.setPlant(new Plant(rs.getLong(index)));
    			cust.setDefaultInvoiceBU(invoiceBU);
    		}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closing is wrapped so that a failure while closing is handled separately from a
			// query failure.
			try {
			    DbUtils.close(rs, stmt);
            } catch (Exception e1) {
                ExceptionHandlerServer.handle(e1);
            }
		}
		return cust;
	}

	@Override
	public ArrayList getCustomersForNewSortSession(SelectionCriteria sc) throws ServerArchipelException {
	    Connection con = Transaction.getConnection();

	    PreparedStatement stmt = null;
	    ResultSet rs = null;

	    // The three special conditions are taken out of the criteria and bound as parameters here.
	    // The criteria object is changed for the caller.
	    String filterSortGroup = null;
	    String filterShortName = null;
	    // Stays -1 when no workstation is given. The session count then matches only stations with
	    // workstation_id = -1.
	    long workstationId = -1;
	    SelectionCriteria.ConditionObject co = null;

	    if (sc != null) {
	        co = sc.getConditionForField("filterSortGroup");
	        if (co != null) {
	            filterSortGroup = (String) co.value;
	            sc.removeCondition(co);
	        }
	        co = sc.getConditionForField("filterShortName");
	        if (co != null) {
	            filterShortName = (String) co.value;
	            sc.removeCondition(co);
	        }
	        co = sc.getConditionForField("workstation_id");
	        if (co != null) {
	            workstationId = (Long) co.value;
	            sc.removeCondition(co);
	        }
	    }

	    try {
	        String sql =
	            "SELECT C.CUSTOMER_ID, C.CUSTOMERNUMBER ,  C.NAME, " +
	            							"upper(CRS.SORTGROUP),  SM.LTXSORTINGMETHOD_ID,  SM.CODE,  SM.DESCRIPTION,  SM.SORTTYPE, " +
	            							" (SELECT COUNT (0) FROM " +
	            							"\t\tCLIENT CLI , CLIENTRESIDENT CLIR " +
	            							"\t\tWHERE CLI.CUSTOMER_ID=C.CUSTOMER_ID " +
	            							"\t\tAND CLI.CLIENT_ID=CLIR.CLIENT_ID " +
	            							"\t\tAND CLI.DATEACTIVE <= SYSDATE " +
	            							"\t\tAND CLI.DATEINACTIVE > SYSDATE " +
	            							"\t\tAND CLIR.CLIENT_ID=CLI.CLIENT_ID " +
	            							"\t\tAND CLIR.LAUNDRYSERVICESPARTICIPANT='Y' " +
	            							" ) AS NO_OF_CLIENTS " +
	            							" , (select count(0) " +
	            							"          from LTXSortSession LSS, Ltxsortingstation LSST " +
	            							"         where LSS.Customer_ID = c.Customer_ID " +
	            							"           and LSS.LTXSORTINGSTATION_ID = lsst.ltxsortingstation_id " +
	            							"           and lsst.workstation_id = ? ) " +
	            " FROM CUSTOMER C, CUSTOMERRESIDENTIALSETTINGS CRS, LTXSORTINGMETHOD SM " +
	            " WHERE C.CUSTOMER_ID=CRS.CUSTOMER_ID " +
	            " AND CRS.LTXSORTINGMETHOD_ID=SM.LTXSORTINGMETHOD_ID " +
                ((filterSortGroup != null) ? " AND UPPER(CRS.SORTGROUP) LIKE UPPER(?)" : "") +
                ((filterShortName != null) ? " AND UPPER(C.NAME) like UPPER(?)" : "") +
	            " AND CRS.CUSTOMERCLIENTS = 0 " +
	            "\tORDER BY C.CUSTOMERNUMBER";
	        stmt = con.prepareStatement(sql);
	        // The workstation placeholder sits in the select-list subquery, which comes before the
	        // WHERE filters. It is therefore always parameter 1.
	        stmt.setLong(1, workstationId);
	        // the optional filter values follow the workstation id
	        int paramIdx = 2;
	        if (filterSortGroup != null)
	            stmt.setString(paramIdx++, filterSortGroup + "%");
	        if (filterShortName != null)
	            stmt.setString(paramIdx++, filterShortName + "%");
            rs = stmt.executeQuery();

            ArrayList customerList = new ArrayList();

            while (rs.next()) {
                int idx = 1;
                Customer customer = new Customer(rs.getLong(idx++));
                customer.setNumber(rs.getLong(idx++));
                customer.setName(rs.getString(idx++));

                // Column layout: 1 id, 2 number, 3 name, 4 upper-cased sort group, 5–8 sorting
                // method, 9 NO_OF_CLIENTS, 10 sort session count.
                customer.setCustomerResidentialSettings(new CustomerResidentialSettings(customer.getID()));
                customer.getCustomerResidentialSettings().setSortGroup(rs.getString(idx++));

                long idSortingMethod = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    customer.getCustomerResidentialSettings().setLtxSortingMethod(new LTXSortingMethod(idSortingMethod));
                    customer.getCustomerResidentialSettings().getLtxSortingMethod().setCode(rs.getString(idx++));
                    customer.getCustomerResidentialSettings().getLtxSortingMethod().setDescription(rs.getString(idx++));
                    customer.getCustomerResidentialSettings().getLtxSortingMethod().setSortType(rs.getInt(idx++));
                } else {
                    // Skipping the three method columns keeps idx pointing at column 9 when the
                    // method id is null.
                    idx++;
                    idx++;
                    idx++;
                }
                // Column 9, the count of active resident clients taking part in laundry services,
                // is stored as the owned container value.
                customer.setOwnedContainer(rs.getInt(idx++));
                // Column 10 counts sort sessions for this customer at the workstation. The
                // customer is marked active only when that count is 0.
                customer.setActive(rs.getInt(idx++) == 0);
                customerList.add(customer);
            }
	        return customerList;

	    } catch (Exception ex) {
	        ExceptionHandlerServer.handle(ex);
	        return null;
	    } finally {
	        DbUtils.close(rs, stmt);
	    }
	}

    @Override
    public void loadCustomerInfoForInvoiceHeader(InvoiceHeader invoiceheader) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
    		// When customer and debtor are the same record, one query returns the ten customer
    		// columns followed by the three billing columns. Otherwise only the billing columns
    		// are selected, and the customer is loaded by a second query.
    		String sqlStatement =
    			"select " +
        			((invoiceheader.getCustomer() != null) && invoiceheader.getCustomer().getID() == invoiceheader.getDebtor().getID() ?
        			"CUSTOMER.ACTIVE, CUSTOMER.SERVICETEAM_ID, SERVICETEAM.CODE, SERVICETEAM.DESCRIPTION, CUSTOMER.DEFAULTBUSINESSUNIT_ID, defBU.CODE, defBU.DESCRIPTION, CUSTOMER.COUNTRY_ID, p.code, p.name, " : "") +
        			"cbi.consolidatedinvoice, CBI.PRINTINVOICE, " +
        			"( select FL.CODE " +
        			"   from   FORMLAYOUT FL " +
        			"   where  FL.FORMLAYOUT_ID = cbi.CONSOLIDATEDINVOICELAYOUT_ID) " +
    			"from CUSTOMER " +
    			((invoiceheader.getCustomer() != null) && invoiceheader.getCustomer().getID() == invoiceheader.getDebtor().getID() ?
    			"left outer join SERVICETEAM on CUSTOMER.SERVICETEAM_ID = SERVICETEAM.SERVICETEAM_ID " +
         		"left outer join (BUSINESSUNIT defBU join plant p on p.plant_id = defbu.plant_id) on " +
    			"    CUSTOMER.DEFAULTBUSINESSUNIT_ID = defBU.BUSINESSUNIT_ID " +
    			"    " : "") +
    			"left outer join CUSTOMERBILLINGINFO cbi on CUSTOMER.CUSTOMER_ID = cbi.CUSTOMER_ID " +
    			"where CUSTOMER.CUSTOMER_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invoiceheader.getDebtor().getID());
            rs = stmt.executeQuery();
            // index is shared across the customer block and the billing block. The billing columns
            // start at 11 when the customer block is present, else at 1.
            int index = 1;
            if (rs.next()) {
                if (invoiceheader.getCustomer() != null && invoiceheader.getCustomer().getID() == invoiceheader.getDebtor().getID()) {
                	String active = rs.getString(index++);
                	if (!rs.wasNull())
                	    invoiceheader.getCustomer().setActive("Y".equals(active));
                	long serviceTeamID = rs.getLong(index++);
                	if (!rs.wasNull()) {
                    	invoiceheader.getCustomer().setServiceTeam(new ServiceTeam(serviceTeamID));
                    	invoiceheader.getCustomer().getServiceTeam().setCode(rs.getString(index++));
                    	invoiceheader.getCustomer().getServiceTeam().setDescription(rs.getString(index++));
                	}
                	else {
                    	// Skipping code and description keeps index aligned when there is no
                    	// service team.
                    	index++;
                    	index++;
                	}
                	invoiceheader.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(index++)));
					invoiceheader.getCustomer().getDefaultBU().setCode(rs.getString(index++));
					invoiceheader.getCustomer().getDefaultBU().setDescription(rs.getString(index++));
					invoiceheader.getCustomer().setCountry(new Country(rs.getLong(index++)));
					// The plant gets only code and name. Its ID is not selected.
					invoiceheader.getCustomer().getDefaultBU().setPlant(new Plant());
					invoiceheader.getCustomer().getDefaultBU().getPlant().setCode(rs.getString(index++));
					invoiceheader.getCustomer().getDefaultBU().getPlant().setName(rs.getString(index++));
                }
                // The debtor always gets a fresh billing info once a row exists, even if the
                // billing join found nothing.
                invoiceheader.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo());
                String consolidatedInv = rs.getString(index++);
                if (!rs.wasNull() && consolidatedInv != null)
                    invoiceheader.getDebtor().getCustomerBillingInfo().setConsolidatedInvoice("Y".equals(consolidatedInv));
                if (invoiceheader.getDebtor() != null && invoiceheader.getDebtor().getCustomerBillingInfo() != null) {
                	invoiceheader.getDebtor().getCustomerBillingInfo().setPrintInvoice(rs.getInt(index++));
                    invoiceheader.getDebtor().getCustomerBillingInfo().setConsolidatedInvoiceLayout(new FormLayout());
                    invoiceheader.getDebtor().getCustomerBillingInfo().getConsolidatedInvoiceLayout().setCode(rs.getString(index++));
                }
                else {
                	index++;
                	index++;
                }
            }
            // Second query for the case where the customer differs from the debtor. Its column
            // layout matches the first ten columns above.
            if (invoiceheader.getCustomer() != null && invoiceheader.getCustomer().getID() != invoiceheader.getDebtor().getID()) {
    			sqlStatement =
        			"select CUSTOMER.ACTIVE, CUSTOMER.SERVICETEAM_ID, SERVICETEAM.CODE, SERVICETEAM.DESCRIPTION, CUSTOMER.DEFAULTBUSINESSUNIT_ID, defBU.CODE, defBU.DESCRIPTION, CUSTOMER.COUNTRY_ID, p.code, p.name " +
        			"from CUSTOMER " +
        			"left outer join SERVICETEAM on CUSTOMER.SERVICETEAM_ID = SERVICETEAM.SERVICETEAM_ID " +
    	    		"left outer join (BUSINESSUNIT defBU join plant p on p.plant_id = defbu.plant_id) on " +
        			"    CUSTOMER.DEFAULTBUSINESSUNIT_ID = defBU.BUSINESSUNIT_ID " +
        			"    " +
        			"where CUSTOMER.CUSTOMER_ID = ?";
            	// The first result set and statement are closed before the variables are reused.
            	// The finally block only closes the last pair.
            	rs.close();
            	stmt.close();
    			stmt = con.prepareStatement(sqlStatement);
    			stmt.setLong(1, invoiceheader.getCustomer().getID());
                rs = stmt.executeQuery();
                index = 1;
                if (rs.next()) {
                	String active = rs.getString(index++);
                	if (!rs.wasNull())
                	    invoiceheader.getCustomer().setActive("Y".equals(active));
                	long serviceTeamID = rs.getLong(index++);
                	if (!rs.wasNull()) {
                    	invoiceheader.getCustomer().setServiceTeam(new ServiceTeam(serviceTeamID));
                    	invoiceheader.getCustomer().getServiceTeam().setCode(rs.getString(index++));
                    	invoiceheader.getCustomer().getServiceTeam().setDescription(rs.getString(index++));
                	}
                	else {
                    	index++;
                    	index++;
                	}
                	invoiceheader.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(index++)));
					invoiceheader.getCustomer().getDefaultBU().setCode(rs.getString(index++));
					invoiceheader.getCustomer().getDefaultBU().setDescription(rs.getString(index++));
					invoiceheader.getCustomer().setCountry(new Country(rs.getLong(index++)));
					invoiceheader.getCustomer().getDefaultBU().setPlant(new Plant());
					invoiceheader.getCustomer().getDefaultBU().getPlant().setCode(rs.getString(index++));
					invoiceheader.getCustomer().getDefaultBU().getPlant().setName(rs.getString(index++));
                }
            }
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
            DbUtils.close(rs, stmt);
		}
	}

    @Override
    public Customer loadCustomerGarmentDispenserAndLockerManagement(Customer cu) throws ServerArchipelException {
        if (cu == null)
            return cu;

		Connection con = Transaction.getConnection();

		// Dispenser and locker rows are outer-joined, so a missing row reads as null. Flag columns
		// read as null give false.
		int i = 1;
	     PreparedStatement stmt = null;
         ResultSet rs = null;

       try {

           String sqlStatement =
               "SELECT CGD.USEDISPENSEROBLIGATED, CGD.INTERFACE, CGD.USEWEARERIDFIELD, " +
               "       CLM.USELOCKEROBLIGATED,  C.USEWEARERGARMENTSBUDGET, C.SORTCUSTOMER_ID, C.MAINCUSTOMERTYPE \n" +
               "  FROM CUSTOMER C\n" +
               "  LEFT OUTER JOIN CUSTOMERGARMENTDISPENSER CGD ON CGD.CUSTOMER_ID = C.CUSTOMER_ID\n" +
               "  LEFT OUTER JOIN  CUSTOMERLOCKERMANAGEMENT CLM ON CLM.CUSTOMER_ID = C.CUSTOMER_ID\n" +
               " WHERE \n" +
               " C.CUSTOMER_ID = ?";

           stmt = con.prepareStatement(sqlStatement);
           stmt.setLong(1, cu.getID());
           rs = stmt.executeQuery();

           if (rs.next()) {
               cu.setUseDispenserObligated("Y".equals(rs.getString(i++)));
               cu.setChargeRepairs(rs.getInt(i++));
               // A null value in the second column is stored as -1, so it can be told apart from
               // 0.
               if (rs.wasNull())
                   cu.setChargeRepairs(-1);
               cu.setDaysNoPrepCharge(rs.getShort(i++));
               cu.setUseLockerObligated("Y".equals(rs.getString(i++)));
               cu.setWearerGarmentsBudget("Y".equals(rs.getString(i++)));
               long id = rs.getLong(i++);
               // The sort customer is set explicitly to null when the column is null, so an
               // earlier value does not survive.
               if (!rs.wasNull())
                   cu.setSortCustomer(new Customer(id));
               else
                   cu.setSortCustomer(null);
               cu.setMainCustomerType(rs.getInt(i++));
           }
           rs.close();
           stmt.close();
       } catch (Exception e) {
           ExceptionHandlerServer.handle(e);
       } finally {
           DbUtils.close(rs, stmt);
       }
        return cu;
    }

	@Override
	public int getOutstandingWOTypePerCustomer(long customerId) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
    		// Each branch counts orders whose status code is not '30' or '40', for one set of
    		// origins. Branch 3 uses status type 'MO' instead of 'WO'.
    		String sqlStatement =
    			"(select count(1), 1 checkNo\n" +
    			"from workorder wo, status s\n" +
    			"where s.status_id = wo.status_id\n" +
    			"and s.statustype = 'WO'\n" +
    			"and s.code not in ('30','40')\n" +
    			"and wo.customer_link_id = ?\n" +
    			"and wo.origin in (6,7)\n" +
    			")\n" +
    			"UNION\n" +
    			"(\n" +
    			"select count(1), 2 checkNo\n" +
    			"from workorder wo, status s\n" +
    			"where s.status_id = wo.status_id\n" +
    			"and s.statustype = 'WO'\n" +
    			"and s.code not in ('30','40')\n" +
    			"and wo.customer_link_id = ?\n" +
    			"and wo.origin in (8,9)\n" +
    			")\n" +
    			"UNION\n" +
    			"(\n" +
    			"select count(1), 3 checkNo\n" +
    			"from workorder wo, status s\n" +
    			"where s.status_id = wo.status_id\n" +
    			"and s.statustype = 'MO'\n" +
    			"and s.code not in ('30','40')\n" +
    			"and wo.customer_link_id = ?\n" +
    			"and wo.origin in (10,11)\n" +
    			")\n" +
    			"order by checkNo";

       		stmt = con.prepareStatement(sqlStatement);
       		// The same customer ID is bound once for each of the three branches.
       		stmt.setLong(1, customerId);
       		stmt.setLong(2, customerId);
       		stmt.setLong(3, customerId);
         	rs = stmt.executeQuery();
			while (rs.next()) {
		  		if (rs.getInt(1) > 0)
		   			return rs.getInt(2);
	  		}
       		return 0;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
            DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void loadCustomerInfoForPackingNote(Customer cust) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
    		String sqlStatement =
    			"select c.invoicefrequency_id, c.directinvdeliveries\n" +
    			"from customer c\n" +
    			"where c.customer_id = ? ";
    		stmt = con.prepareStatement(sqlStatement);
    		stmt.setLong(1, cust.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
    			cust.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(1)));
    			cust.setDirectInvDeliveries("Y".equals(rs.getString(2)));
    		}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
		    DbUtils.close(rs, stmt);
		}
	}

    @Override
    public void loadCustomerNumberAndName(Customer cust) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
    		String sqlStatement =
    			"select c.customernumber, c.name \n" +
    			"from customer c\n" +
    			"where c.customer_id = ? ";
    		stmt = con.prepareStatement(sqlStatement);
    		stmt.setLong(1, cust.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
            	cust.setNumber(rs.getLong(1));
            	cust.setName(rs.getString(2));
            }
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
		    DbUtils.close(rs, stmt);
		}
    }

}

package obvatia.dal.garment;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.ServiceTeam;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerEmployment extends PDPOChild<WearerEmployment> implements IPDWearerEmployment
{
	private IPDLabelLayout pdLabelLayout;
	
    @Override
    public void loadRelatedInfo(WearerEmployment wemp) throws ServerArchipelException
    {	
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try
        {
            String sqlStatement = "select WEMP.WEARER_ID, WEARER.WEARERNUMBER, WEARER.FULLNAME,"
                + " WEMP.DISTRIBUTIONPOINT_ID, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, DIP.DEPARTMENT_ID,"
                + " DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, DEP.CUSTOMER_ID, CUST.CUSTOMERNUMBER, CUST.NAME,"
                + " CUST.RETURNGARMENTS, WEMP.FLAG_ID, WEMP.FLAGSTARTDATE, WEARER.FLAG_ID, WEARER.FLAGSTARTDATE,"
                + " WEARER.REMARK, WEMP.LOCKER_ID, WEMP.GARMENTDISPENSER_ID, WEMP.DELIVERYPOINT_ID,"
                + " WEMP.SEQUENCENUMBER, CUST.OUTSCANSORT, CUST.CODELABELLAYOUT_ID, LLCUSTCODE.CODE,"
                + " LLCUSTCODE.DESCRIPTION, LLWFCODE.LABELLAYOUT_ID, LLWFCODE.CODE, LLWFCODE.DESCRIPTION,"
                + " WEMP.SEQUENCENUMBER, CUST.chargewashfirstissue, CUST.CUSTOMERRELATED, CUST.DEBTOR_ID,"
                + " CUST.MASTERACCOUNT_ID, CUST.swingsuitdelivery, WEMP.DISPENSECREDIT, WEMP.SYSTEMUSER_ID, WEMP.TIMESTAMP,"
				+ " WEMP.WEARERFUNCTION_ID, CUST.GARMENTINSURANCE, WEARER.DUMMYFORPOOL, DIP.DELIVERYPOINT_ID, DELP.SORTADDRESS,"
				+ " CUST.SERVICETEAM_ID, CUST.DEPOSITSTOCKALLOWED, CUST.OUTSCANCONFIRMWEARERCHNG, CUST.flatratedtypecharge,"
				+ " CUST.CHARGEPRECHARGES, DEP.PLANTDEPARTMENT_ID,CUST.PLANTDEPARTMENT_ID, CC.COSTCENTER_ID, CC.CODE, CC.DESCRIPTION," 
				+ " CC2.COSTCENTER_ID, CC2.CODE, CC2.DESCRIPTION, CUST.VARIABLESERVICES, CUST.defaultbusinessunit_id, WEARER.customeremployeenumber,"
				+ " DELP.CODE, CUST.COMMONCUSTOMER_ID, CUST.OTHERCUSTOMER_ID, CUST.SHOWREASONCODEOUTSCAN,"
				+ " WEARER.DATEINACTIVE"
                + " from WEARER, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, COSTCENTER CC, COSTCENTER CC2"  
				+ "       , CUSTOMER CUST"
				+ "         left outer join LABELLAYOUT LLCUSTCODE on LLCUSTCODE.LABELLAYOUT_ID = CUST.CODELABELLAYOUT_ID"
            	+ "     , WEAREREMPLOYMENT WEMP"            
            	+ "         left outer join"
            	+ "                (WEARERFUNCTION WEARERFUNC left outer join LABELLAYOUT LLWFCODE" 
            	+ "                      on LLWFCODE.LABELLAYOUT_ID = WEARERFUNC.CODELABELLAYOUT_ID )"
            	+ "             on WEARERFUNC.WEARERFUNCTION_ID = WEMP.WEARERFUNCTION_ID" 
				+ " , DELIVERYPOINT DELP"						
                + " where WEMP.WEAREREMPLOYMENT_ID = ?"
                + " and WEMP.WEARER_ID = WEARER.WEARER_ID"
                + " and WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID"
                + " and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID"
                + " and DEP.CUSTOMER_ID = CUST.CUSTOMER_ID"            
				+ " and DELP.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID"
				+ " and CC.COSTCENTER_ID = DEP.COSTCENTER_ID " 
				+ " AND CC2.COSTCENTER_ID = DIP.COSTCENTER_ID " ;

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wemp.getID());
            rs = stmt.executeQuery();

            // The joins to WEARER, DISTRIBUTIONPOINT, DEPARTMENT, CUSTOMER, DELIVERYPOINT and both
            // COSTCENTER rows are inner joins. If any one of them is missing, no row comes back
            // and this throws instead of loading part of the employment.
            if(!rs.next()) throw new ExhaustedResultSetException(this.getResourceBundle().getString("No_data_found"));
                        
            // Columns are read by position. Adding or moving a column in the select shifts every
            // index below, including the idx run that starts at 51.
            wemp.setWearer(new Wearer(rs.getLong(1)));
            wemp.getWearer().setWearerNumber(rs.getLong(2));
            wemp.getWearer().setFullName(rs.getString(3));
			// Column 64 is the last column, WEARER.DATEINACTIVE.
			wemp.getWearer().setDateInactive(rs.getDate(64));
            wemp.setSequenceNumber(rs.getShort(30));
            wemp.setDistributionPoint(new DistributionPoint(rs.getLong(4)));
            wemp.getDistributionPoint().setDistributionPointNumber(rs.getLong(5));
            wemp.getDistributionPoint().setDescription(rs.getString(6));
            wemp.getDistributionPoint().setDepartment(new Department(rs.getLong(7)));
            wemp.getDistributionPoint().getDepartment().setNumber(rs.getLong(8));
            wemp.getDistributionPoint().getDepartment().setDescription(rs.getString(9));
            wemp.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(10)));
            wemp.getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(11));
            wemp.getDistributionPoint().getDepartment().getCustomer().setName(rs.getString(12));
            wemp.getDistributionPoint().getDepartment().getCustomer().setReturnGarments(rs.getInt(13));
            wemp.getDistributionPoint().getDepartment().getCustomer().setOutScanSort(rs.getInt(23));           
            // The wearer shares the same Customer instance as the department, so later setters
            // called through either path change one object.
            wemp.getWearer().setCustomer(wemp.getDistributionPoint().getDepartment().getCustomer());

            long id = rs.getLong(14);
            // wasNull reports on the most recent get call only, so it must follow the getLong for
            // the same column with no read in between. A NULL flag gives no Flag, not a Flag with
            // id 0.
            wemp.setFlag(rs.wasNull() ? null : new Flag(id));
            wemp.setFlagStartDate(rs.getDate(15));

            // Details are loaded only for a flag that exists.
            if (wemp.getFlag() != null)
                genericLoadInfo(wemp.getFlag());

			wemp.setDispenseCredit(rs.getInt(36));
			wemp.setSystemUserID(rs.getLong(37));
            wemp.setTimestamp(rs.getTimestamp(38));

            id = rs.getLong(39);
            if (rs.wasNull())
            	wemp.setWearerFunction(null);
            else
            {
            	// The wearer function is fully loaded here. The LLWFCODE columns 27 to 29 are read
            	// separately below.
            	wemp.setWearerFunction(new WearerFunction(id));
            	genericLoadInfo(wemp.getWearerFunction());
            }   
                      
            id = rs.getLong(16);
            wemp.getWearer().setFlag(rs.wasNull() ? null : new Flag(id));
            wemp.getWearer().setFlagStartDate(rs.getDate(17));
            wemp.getWearer().setRemark(rs.getString(18));
                       
            id = rs.getLong(19);
            if (!rs.wasNull())
                wemp.setLocker(new Locker(id));
            else
                wemp.setLocker(null);

            id = rs.getLong(20);
            if (!rs.wasNull())
                {
                wemp.setGarmentDispenser(new GarmentDispenser(id));
                // The previous dispenser starts as a separate object with the same id, so a later
                // change to the current dispenser can be compared against the loaded one. When
                // there is no dispenser, the previous dispenser is left untouched.
                wemp.setPrevGarmentDispenser(new GarmentDispenser(id));
                }
            else
                wemp.setGarmentDispenser(null);

            id = rs.getLong(21);
            if (!rs.wasNull())
                wemp.setDeliveryPoint(new DeliveryPoint(id));
            else
                wemp.setDeliveryPoint(null);

            wemp.setSequenceNumber(rs.getShort(22));
            LabelLayout codeLabelLayout = null;
            
            // The wearer function's code label layout takes precedence over the customer's
            id = rs.getLong(27);
            if (!rs.wasNull())
            {
            	codeLabelLayout = new LabelLayout(id, rs.getString(28), rs.getString(29));
            }
			else 
			{
				id = rs.getLong(24);
				if (!rs.wasNull())
					codeLabelLayout = new LabelLayout(id, rs.getString(25), rs.getString(26));
			}
			
			// If neither the wearer function nor the customer has a code label layout, default
			// layout 1 is used, so the customer never ends up without one.
			if (codeLabelLayout == null)
				codeLabelLayout = pdLabelLayout.getDefaultLabelLayout(1);
				
			wemp.getDistributionPoint().getDepartment().getCustomer().setCodeLabelLayout(codeLabelLayout);

            wemp.getDistributionPoint().getDepartment().getCustomer().setChargeWashFirstIssue("Y".equals(rs.getString(31)));
            wemp.getDistributionPoint().getDepartment().getCustomer().setCustomerRelated(rs.getInt(32));
            // getLong returns 0 for a NULL column, so a missing debtor or master account still
            // gives an object here, with id 0. The same applies to the default business unit and
            // the common and other customers below.
            wemp.getDistributionPoint().getDepartment().getCustomer().setDebtor(new Debtor(rs.getLong(33)));
            wemp.getDistributionPoint().getDepartment().getCustomer().setMasterAccount(new MasterAccount(rs.getLong(34)));
            wemp.getDistributionPoint().getDepartment().getCustomer().setSwingSuitDelivery("Y".equals(rs.getString(35)));
			wemp.getDistributionPoint().getDepartment().getCustomer().setGarmentInsurance(rs.getInt(40));
			wemp.getWearer().setDummyForPool("Y".equals(rs.getString(41)));
			wemp.getDistributionPoint().setDeliveryPoint(new DeliveryPoint(rs.getLong(42)));
			wemp.getDistributionPoint().getDeliveryPoint().setSortAddress(rs.getString(43));
			
			long serviceTeamID = rs.getLong(44);
			if (rs.wasNull())
				wemp.getDistributionPoint().getDepartment().getCustomer().setServiceTeam(null);
			else
				wemp.getDistributionPoint().getDepartment().getCustomer().setServiceTeam(new ServiceTeam(serviceTeamID));

			// A garment dispenser's delivery point replaces the one read from
			// WEMP.DELIVERYPOINT_ID, and a dispenser wins over a locker. genericLoadInfo must run
			// first, because the dispenser or locker object built above holds only its id until
			// then.
			if (wemp.getGarmentDispenser() != null)
			{
				genericLoadInfo(wemp.getGarmentDispenser());
				wemp.setDeliveryPoint(wemp.getGarmentDispenser().getDeliveryPoint());
			}
			else if (wemp.getLocker() != null)
			{
				genericLoadInfo(wemp.getLocker());
				wemp.setDeliveryPoint(wemp.getLocker().getDeliveryPoint());
			}
			
			wemp.getDistributionPoint().getDepartment().getCustomer().setDepositStockAllowed("Y".equals(rs.getString(45)));			
            wemp.getDistributionPoint().getDepartment().getCustomer().setOutscanconfirmwearerchng("Y".equals(rs.getString(46)));
			wemp.getDistributionPoint().getDepartment().getCustomer().setFlatRatedTypeCharge("Y".equals(rs.getString(47)));
			wemp.getDistributionPoint().getDepartment().getCustomer().setChargePreCharge("Y".equals(rs.getString(48)));

			long departmentPlantDepartmentID = rs.getLong(49);
			if (rs.wasNull()) 
			{
				wemp.getDistributionPoint().getDepartment().setPlantDepartment(null);
			} 
			else 
			{
				wemp.getDistributionPoint().getDepartment().setPlantDepartment(new PlantDepartment(departmentPlantDepartmentID));
			}
			long customerPlantDepartmentID = rs.getLong(50);
			if (rs.wasNull()) 
			{
				wemp.getDistributionPoint().getDepartment().getCustomer().setPlantDepartment(null);
			} 
			else 
			{
				wemp.getDistributionPoint().getDepartment().getCustomer().setPlantDepartment(new PlantDepartment(customerPlantDepartmentID));
			}
			
			// idx 51 is the position of CC.COSTCENTER_ID. The reads from here on must follow the
			// select order exactly: department cost center, distribution point cost center, then
			// the customer and wearer fields.
			int idx = 51;
			CostCenter cc = new CostCenter(rs.getLong(idx++));
			cc.setCode(rs.getString(idx++));
			cc.setDescription(rs.getString(idx++));
			wemp.getDistributionPoint().getDepartment().setCostCenter(cc);
			CostCenter cc2 = new CostCenter(rs.getLong(idx++));
			cc2.setCode(rs.getString(idx++));
			cc2.setDescription(rs.getString(idx++));
			wemp.getDistributionPoint().setCostCenter(cc2);
			wemp.getWearer().getCustomer().setVariableServices(rs.getInt(idx++));
			wemp.getWearer().getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
			wemp.getWearer().setCustomerEmployeeNumber(rs.getString(idx++));	
			wemp.getDistributionPoint().getDeliveryPoint().setCode(rs.getString(idx++));	
			wemp.getDistributionPoint().getDepartment().getCustomer().setCommonCustomer(new Customer(rs.getLong(idx++)));
			wemp.getDistributionPoint().getDepartment().getCustomer().setOtherCustomer(new Customer(rs.getLong(idx++)));
			// Unlike the other Y/N flags, this one also accepts a lowercase y.
			wemp.getDistributionPoint().getDepartment().getCustomer().setShowReasonCodeOutscan(("Y".equalsIgnoreCase(rs.getString(idx++))));

        }
        catch(SQLException e)
		{
        	ExceptionHandlerServer.handle(e);
		}
        finally
        {
        	DbUtils.close(rs, stmt);
        }
    }
	

    /**
    * Loads the print queue information for all given wearer employments in one query.
    * A wearer employment without its own delivery point gets the delivery point
    * of its locker or garment dispenser.
    */

	@Override
	public void loadInfoForPrintQueue(List<WearerEmployment> wearerEmploymentList) throws ServerArchipelException
	{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try
        {
            // coalesce picks the delivery address from the employment's own delivery point, then
            // from the locker's, then from the dispenser's. The result is one address, which the
            // code below attaches to whichever of these objects exists.
            String sqlStatement = "select WEMP.WEAREREMPLOYMENT_ID, WEMP.DISTRIBUTIONPOINT_ID, DIP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION,\n" 
            		+ "DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION,\n" 
            		+ "coalesce (DP.DELIVERYADDRESS_ID,\n" 
            		+ "         (select P.DELIVERYADDRESS_ID from DELIVERYPOINT P where P.DELIVERYPOINT_ID = LOCKER.DELIVERYPOINT_ID),\n" 
            		+ "         (select P.DELIVERYADDRESS_ID from DELIVERYPOINT P where P.DELIVERYPOINT_ID = GDISP.DELIVERYPOINT_ID)),\n" 
					+ "WEMP.DELIVERYPOINT_ID, DP.CODE, DP.DESCRIPTION,\n" 
            		+ "WEMP.WEARER_ID, WEARER.WEARERNUMBER, WEARER.CUSTOMEREMPLOYEENUMBER,\n" 
            		+ "WEARER.SEARCHNAME, WEARER.FULLNAME, WEARER.EMBLEMNAME,\n" 
            		+ "WEMP.SEQUENCENUMBER, WEARER.SEX, WEMP.GARMENTDISPENSER_ID, GDISP.CODE, GDISP.DELIVERYPOINT_ID,\n" 
            		+ "WEMP.LOCKER_ID, LOCKER.BANK, LOCKER.LOCKER, LOCKER.DELIVERYPOINT_ID,\n" 
            		+ "WEMP.WEARERFUNCTION_ID, WF.CODE, WF.DESCRIPTION,WF.SPECIALMINIMUMGRADE_ID, QG.CODE,\n"  
            		+ "WEARER.FIRSTNAME, WEARER.REMARK, DEP.LEGACYDEPARTMENTCODE, WEARER.MYGENDER\n" 
            		+ "from WEAREREMPLOYMENT WEMP join WEARER on WEMP.WEARER_ID = WEARER.WEARER_ID\n" 
            		+ "join DISTRIBUTIONPOINT DIP on WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n" 
					+ "join DEPARTMENT DEP on DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID \n"
            		+ "left outer join GARMENTDISPENSER GDISP on WEMP.GARMENTDISPENSER_ID = GDISP.GARMENTDISPENSER_ID\n" 
            		+ "left outer join LOCKER on WEMP.LOCKER_ID = LOCKER.LOCKER_ID\n" 
            		+ "left outer join DELIVERYPOINT DP on WEMP.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\n" 
            		+ "left outer join (WEARERFUNCTION WF left outer join QUALITYGRADE QG on WF.SPECIALMINIMUMGRADE_ID = QG.QUALITYGRADE_ID)\n" 
               		+ "     on WEMP.WEARERFUNCTION_ID = WF.WEARERFUNCTION_ID\n" 
            		+ "where " + prepareConditionsForSqlInSplitted("WEMP.WEAREREMPLOYMENT_ID", wearerEmploymentList.size());

            // The where clause has exactly one placeholder per list element, so the binding loop
            // below must bind every element, in list order.
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            for (WearerEmployment wearerEmployment : wearerEmploymentList)
				stmt.setLong(idx++, wearerEmployment.getID());

             rs = stmt.executeQuery();

            while (rs.next())
            {
            	// idx restarts for every row. Each branch below must advance it by the number of
            	// columns it skips, or every later read goes to the wrong column.
            	idx = 1;
            	long wempID = rs.getLong(idx++);
            	// A row is matched to the list entry with the same id. If the list holds the same
            	// id twice, only the first entry is filled, for each matching row.
            	final WearerEmployment wearerEmployment = wearerEmploymentList.stream().filter(wemp -> wemp.getID() == wempID).collect(Collectors.toList()).get(0);
                wearerEmployment.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                wearerEmployment.getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
                wearerEmployment.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
                wearerEmployment.getDistributionPoint().getDepartment().setDescription(rs.getString(idx++));
                wearerEmployment.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
                wearerEmployment.getDistributionPoint().setDescription(rs.getString(idx++));
                
                Address address = new Address(rs.getLong(idx++));
                
                // wasNull is checked here because the Address object was built before the check. A
                // NULL coalesce result leaves no address.
                if (rs.wasNull())
                	address = null;

                long deliveryPointID = rs.getLong(idx++);
                if (rs.wasNull())
                {
                	wearerEmployment.setDeliveryPoint(null);
                	// This skips DP.CODE and DP.DESCRIPTION.
                	idx+=2;
                }
                else
                {
                	wearerEmployment.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
                	wearerEmployment.getDeliveryPoint().setCode(rs.getString(idx++));
                	wearerEmployment.getDeliveryPoint().setDescription(rs.getString(idx++));
                	wearerEmployment.getDeliveryPoint().setDeliveryAddress(address);
                }
                
                wearerEmployment.setWearer(new Wearer(rs.getLong(idx++)));
                wearerEmployment.getWearer().setWearerNumber(rs.getLong(idx++));
                wearerEmployment.getWearer().setCustomerEmployeeNumber(rs.getString(idx++));
                wearerEmployment.getWearer().setSearchName(rs.getString(idx++));
                wearerEmployment.getWearer().setFullName(rs.getString(idx++));
                wearerEmployment.getWearer().setEmblemName(rs.getString(idx++));
                wearerEmployment.setSequenceNumber(rs.getShort(idx++));
                wearerEmployment.getWearer().setSex(rs.getString(idx++).charAt(0));

                long garmentDispenserID = rs.getLong(idx++);
                if (rs.wasNull())
                {
                    wearerEmployment.setGarmentDispenser(null);
                    // This skips GDISP.CODE and GDISP.DELIVERYPOINT_ID.
                    idx+=2;
                }
                else
                {
                    wearerEmployment.setGarmentDispenser(new GarmentDispenser(garmentDispenserID));
                     wearerEmployment.getGarmentDispenser().setCode(rs.getString(idx++));
                     wearerEmployment.getGarmentDispenser().setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
                         // As in loadRelatedInfo, the previous dispenser is a separate object with
                         // the same id.
                         wearerEmployment.setPrevGarmentDispenser(new GarmentDispenser(garmentDispenserID));
                    // The shared coalesced address is attached here even when it came from the
                    // employment's own delivery point.
                    wearerEmployment.getGarmentDispenser().getDeliveryPoint().setDeliveryAddress(address);
                }
                
                long lockerID = rs.getLong(idx++);
                if (rs.wasNull())
                {
                    wearerEmployment.setLocker(null);
                    // This skips BANK, LOCKER and DELIVERYPOINT_ID.
                    idx+=3;
                }
                else
                {
                    wearerEmployment.setLocker(new Locker(lockerID));
                     wearerEmployment.getLocker().setBank(rs.getString(idx++));
                     wearerEmployment.getLocker().setLocker(rs.getString(idx++));
                     wearerEmployment.getLocker().setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
                    wearerEmployment.getLocker().getDeliveryPoint().setDeliveryAddress(address);
                }
                
                long wearerFunctionID = rs.getLong(idx++);
                if (rs.wasNull())
                {
                    wearerEmployment.setWearerFunction(null);
                    // This skips WF.CODE, WF.DESCRIPTION, SPECIALMINIMUMGRADE_ID and QG.CODE. The
                    // nested grade branch accounts for only the last of these.
                    idx+=4;
                }
                else
                {
                    wearerEmployment.setWearerFunction(new WearerFunction(wearerFunctionID));
                     wearerEmployment.getWearerFunction().setCode(rs.getString(idx++));
                     wearerEmployment.getWearerFunction().setDescription(rs.getString(idx++));
                     
                     long qualityGradeID = rs.getLong(idx++);
                     if (rs.wasNull())
                     {
                    	 wearerEmployment.getWearerFunction().setSpecialMinimumGrade(null);
                         // This skips QG.CODE.
                         idx++;
                     }
                     else
                     {
                         wearerEmployment.getWearerFunction().setSpecialMinimumGrade(new QualityGrade(qualityGradeID));
                        wearerEmployment.getWearerFunction().getSpecialMinimumGrade().setCode(rs.getString(idx++));
                     }
                }
                
                wearerEmployment.getWearer().setFirstName(rs.getString(idx++));
                wearerEmployment.getWearer().setRemark(rs.getString(idx++));
                wearerEmployment.getDistributionPoint().getDepartment().setLegacyDepartmentCode(rs.getString(idx++));
                wearerEmployment.getWearer().setMyGender(rs.getString(idx++));
                                
                // Only when the employment has no delivery point of its own is one taken over,
                // locker first and then dispenser. That order is the reverse of loadRelatedInfo.
                // The taken-over point is then fully loaded, because the row held only its id.
                if (wearerEmployment.getDeliveryPoint() == null)
                {
                	if (wearerEmployment.getLocker() != null)
                		wearerEmployment.setDeliveryPoint(wearerEmployment.getLocker().getDeliveryPoint());
                	else if (wearerEmployment.getGarmentDispenser() != null)
                		wearerEmployment.setDeliveryPoint(wearerEmployment.getGarmentDispenser().getDeliveryPoint());
                	
                	if (wearerEmployment.getDeliveryPoint() != null)
                		genericLoadInfo(wearerEmployment.getDeliveryPoint());
                }
                
                // The address is fully loaded once, and every object it was attached to sees the
                // result.
                if (address != null)
            		genericLoadInfo(address);
            }
        }
        catch(Exception e)
		{
        	ExceptionHandlerServer.handle(e);
		}
        finally
        {
        	DbUtils.close(rs, stmt);
        }
	}

}

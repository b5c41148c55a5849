/*
 * Reads and writes the CONTRACTSPECIALCHARGE table, where each row links one contract to one
 * special charge, and its CONTRACTSPECIALCHARGECUST child table, which links such a pair to a
 * customer. Loaded rows become ContractSpecialCharge objects: the base special charge fields are
 * filled first, and then contract-level or customer-level prices from PricesPDHelper replace the
 * amounts. The generic PersistenceDelegate machinery runs the SQL strings set in the constructor
 * and calls back into create, store and loadInfo with prepared statements.
 * storeContractSpecialCharges applies a batch of 'D' and 'I' flagged changes and then reloads the
 * contract's whole list.
 */
package obvatia.dal.contract;

import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.contract.ContractSpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDSpecialCharge;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Repository;

/** PDContractSpecialCharge
  * PD for the Class ContractSpecialCharge (CONTRACTSPECIALCHARGE table)
*/
@Repository
public final class PDContractSpecialCharge extends PersistenceDelegate<ContractSpecialCharge> implements IPDContractSpecialCharge
//-----------------------------------
{
    /**
     * Deletes a single row by its composite key, with CONTRACT_ID bound first and SPECIALCHARGE_ID
     * second. It leaves the CONTRACTSPECIALCHARGECUST rows alone;
     * removeContractSpecialChargeChilds clears both tables.
     */
    private static final String SQL_DELETE = " delete from CONTRACTSPECIALCHARGE"
                                           + " where CONTRACT_ID = ?"
                                           + " and SPECIALCHARGE_ID = ? ";

    /**
     * Fills the base special charge fields in generateWithPrice.
     */
    private IPDSpecialCharge pdSpecialCharge;
    private IPDContractCustomer pdContractCustomer;

    public PDContractSpecialCharge()
    {
        // These inherited statement strings are what the generic create, store, remove and load
        // paths of PersistenceDelegate prepare before calling back into create, store and
        // loadInfo.
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = SQL_DELETE;
        LOAD = getSQLSelectOneRecord();
    }

	@Override
	public ArrayList<ContractSpecialCharge> getCollection (SelectionCriteria sc) throws ServerArchipelException
//-------------------------------------------------------------------------------------------------
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ContractSpecialCharge> al = null;
		String sqlWhere;
        try
        {
            // The select has no where clause and aliases the table as csc, so a clause from
            // getSQLWhere such as csc.CONTRACT_ID (see getDBColumnByProperty) can be appended.
            String sqlStatement = getSQLSelectAll();
			sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
			{
				sqlStatement = sqlStatement.concat(" where " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
			// Variables are bound only when a where clause was added; otherwise the statement has
			// no placeholders to fill.
			if (sqlWhere != null)
			{
				doBindVariables(stmt, sc);
			}
            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint; the list grows as rows are added.
            al = new ArrayList<>(rs.getFetchSize());
            while (rs.next())
            {
                int index = 1;
                // Java evaluates arguments left to right, so column 1 (CONTRACT_ID) becomes the
                // contract ID and column 2 (SPECIALCHARGE_ID) the special charge ID, matching the
                // order in getSQLSelectAll. Each row costs extra lookups for the charge details
                // and the contract price.
                ContractSpecialCharge contractspecialcharge = generateWithPrice(rs.getLong(index++), rs.getLong(index++));
                contractspecialcharge.setSystemUserID(rs.getLong(index++));
                contractspecialcharge.setTimestamp(rs.getTimestamp(index++));
                al.add(contractspecialcharge);
            }
        }
        catch (Exception e)
        {
            // If the handler returns instead of throwing, the caller gets the rows collected so
            // far, or null if the failure came before the list was created.
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return al;
	}

	/**
	 * Replaces each SpecialCharge in the given list, in place, with a priced ContractSpecialCharge
	 * for contractID and returns the same list object. The list must therefore allow set(). An
	 * element that fails, for example one that is not a SpecialCharge, goes to the handler and is
	 * left unconverted while the loop continues.
	 */
	@Override
	public List convertToContractSpecialCharge(List specialChargeList, long contractID) throws ServerArchipelException
	//-------------------------------------------------------------------------------------------------
	{
		for (int idx = 0; idx < specialChargeList.size(); idx++)
		{
			try
			{
				SpecialCharge sc = (SpecialCharge)specialChargeList.get(idx);
				ContractSpecialCharge csc = generateWithPrice(contractID, sc.getID());
				// The audit user and timestamp come from the source element rather than from the
				// database row.
				csc.setSystemUserID(sc.getSystemUserID());
				csc.setTimestamp(sc.getTimestamp());
				specialChargeList.set(idx, csc);
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
		return specialChargeList;
	}

	/**
	 * Builds a ContractSpecialCharge from the two keys, fills its inherited special charge fields
	 * through pdSpecialCharge, and then lets findGeneralPrice replace the amounts with the
	 * contract's general price where one exists.
	 */
	private ContractSpecialCharge generateWithPrice(long contractID, long specialchargeID) throws ServerArchipelException
	//------------------------------------------------------------------------------------------------------
	{
		ContractSpecialCharge contractspecialcharge = new ContractSpecialCharge();
		contractspecialcharge.setContractID(contractID);
		contractspecialcharge.setID(specialchargeID);
		// The same object is passed through its SpecialCharge view, so loadInfo writes directly
		// into contractspecialcharge.
		SpecialCharge specialCharge = contractspecialcharge;
		pdSpecialCharge.loadInfo(specialCharge);
		//-------- find the General Special Charge Price ------
		findGeneralPrice(contractspecialcharge, specialCharge);
		return contractspecialcharge;
	}

    /**
     * Runs the LOAD statement prepared by the caller. After the two key parameters are bound,
     * index is 3, which is exactly the column position of SYSTEMUSER_ID in getSQLSelectOneRecord,
     * and TIMESTAMP follows at 4.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, ContractSpecialCharge contractspecialcharge) throws SQLException
    //-------------------------------------------------------------------------------------------
    {
        int index = 1;
        ResultSet rs = null;
        try
        {
            stmt.setLong(index++, contractspecialcharge.getContractID());

            stmt.setLong(index++, contractspecialcharge.getID());
            rs = stmt.executeQuery();
            // A missing row is reported as an SQLException carrying NO_DATA_FOUND, which the
            // caller has to handle.
            if (!rs.next())
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            contractspecialcharge.setSystemUserID(rs.getLong(index++));
            contractspecialcharge.setTimestamp(rs.getTimestamp(index++));
        }
        finally
        {
            // Only the result set is closed here; the statement belongs to the caller.
            DbUtils.close(rs);
        }
    }

    // *** PersistenceDelegate methods ***
    @Override
    public void load(ContractSpecialCharge contractspecialcharge) throws ServerArchipelException
    //----------------------------------------------------------------------------
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // A single counter serves both the two bind parameters and the result columns: it reaches
        // 3 after binding, which lines up with SYSTEMUSER_ID and TIMESTAMP in LOAD.
        int index = 1;

        try
        {
            conn = Transaction.getConnection();
            stmt = conn.prepareStatement(LOAD);
            stmt.setLong(index++, contractspecialcharge.getContractID());
            stmt.setLong(index++, contractspecialcharge.getID());
            rs = stmt.executeQuery();
            if (!rs.next())
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            contractspecialcharge.setSystemUserID(rs.getLong(index++));
            contractspecialcharge.setTimestamp(rs.getTimestamp(index++));

            // The base special charge is loaded into a separate object and copied field by field.
            // A new field added to SpecialCharge will stay empty here unless it is also copied
            // below.
            SpecialCharge specialCharge = new SpecialCharge(contractspecialcharge.getID());
            genericLoadInfo(specialCharge);
            contractspecialcharge.setCode(specialCharge.getCode());
            contractspecialcharge.setFixedAmount(specialCharge.isFixedAmount());
            contractspecialcharge.setFrequency(specialCharge.getFrequency());
            contractspecialcharge.setAllDescriptions(specialCharge.getAllDescriptions());
			contractspecialcharge.setStartDate(specialCharge.getStartDate());
            contractspecialcharge.setNewPercentage(specialCharge.getNewPercentage());
            contractspecialcharge.setNewAmount(specialCharge.getNewAmount());
            contractspecialcharge.setOldAmount(specialCharge.getOldAmount());
            contractspecialcharge.setHasMinim(specialCharge.isHasMinim());
            contractspecialcharge.setMinimumAmount(specialCharge.getMinimumAmount());
            contractspecialcharge.setHasMaxim(specialCharge.isHasMaxim());
            contractspecialcharge.setMaximumAmount(specialCharge.getMaximumAmount());
            contractspecialcharge.setEnableBillAssure(specialCharge.isEnableBillAssure());
			//-------- find the General Special Charge Price ------
			findGeneralPrice(contractspecialcharge, specialCharge);
        }
        catch (SQLException ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            try
            {
                DbUtils.close(rs, stmt);
            }
            catch (Exception ex)
            {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    /**
     * Binds the shared parameters for the insert and update statements. Both begin with
     * CONTRACT_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID and TIMESTAMP in that order, so the same first
     * four bindings fit both. The timestamp always comes from the current clock, not from the
     * object. The return value is the special charge ID, not a generated key.
     */
    public long createOrStore(PreparedStatement stmt, ContractSpecialCharge contractspecialcharge, long sysUserID, boolean createOperation) throws SQLException
    //----------------------------------------------------------------------------
    {
        int index = 1;
        int rows  = 0;

        stmt.setLong(index++, contractspecialcharge.getContractID());
        stmt.setLong(index++, contractspecialcharge.getID());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        // Now if the call is a store, we need to add the where clause
        if (!createOperation)
        {
               stmt.setLong(index++,contractspecialcharge.getContractID());
               stmt.setLong(index++,contractspecialcharge.getID());
        }
        rows = stmt.executeUpdate();
        // An update that matches no row is treated as not found. An insert does not check the row
        // count.
        if (!createOperation && rows == 0)
           throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        return contractspecialcharge.getID();
    }

    @Override
    public long create(PreparedStatement stmt, ContractSpecialCharge contractspecialcharge, long sysUserID) throws SQLException
    //----------------------------------------------------------------------------
    {
        return createOrStore(stmt, contractspecialcharge, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, ContractSpecialCharge contractspecialcharge, long sysUserID) throws SQLException
    //----------------------------------------------------------------------------
    {
        createOrStore(stmt, contractspecialcharge, sysUserID, false);
    }

    @Override
    public List storeContractSpecialCharges(long contractID,List<SpecialCharge> specialCharges) throws ServerArchipelException
    //----------------------------------------------------------------------------
    {
        // A null batch returns an empty list without reloading anything from the database.
        if(specialCharges == null)
            return new ArrayList();
        
        try
        {
			for (SpecialCharge specialCharge : specialCharges)
            {
				// Flag 'D' removes the customer links and the row; flag 'I' inserts a new row. Any
				// other flag is ignored, and existing rows are not updated here.
				if (specialCharge.getDbFlag() == 'D') 
                {
					removeContractSpecialChargeChilds(contractID, specialCharge.getID());
                }
				else if (specialCharge.getDbFlag() == 'I') 
                {
               		ContractSpecialCharge newContractSpecialCharge = new ContractSpecialCharge();
               		newContractSpecialCharge.setContractID(contractID);
					newContractSpecialCharge.setID(specialCharge.getID());
               		genericCreate(newContractSpecialCharge);
				}
           	}
        }
        catch(Exception e)
        {
			ExceptionHandlerServer.handle(e);
        }
        // The reload filters on the "CONTRACT" property, which getDBColumnByProperty maps to
        // csc.CONTRACT_ID.
        SelectionCriteria conditions = new SelectionCriteria();
        conditions.addConditionWithDeletePrevious("CONTRACT", 1, contractID, 9);
        List<ContractSpecialCharge> contractspecialcharges = genericGetAll(conditions, ContractSpecialCharge.class);
		for (ContractSpecialCharge contractspecialcharge : contractspecialcharges)
        {
			// Each reloaded row is loaded in full, which means one select, one base special charge
			// load and one price lookup per charge.
			load(contractspecialcharge);
		}
		return contractspecialcharges;
    }

    /**
     * Deletes the customer link rows before the contract row, so no CONTRACTSPECIALCHARGECUST
     * entry is left pointing at a pair that has been removed.
     */
    @Override
    public void removeContractSpecialChargeChilds(long contractID, long specialchargeID) throws ServerArchipelException
    //----------------------------------------------------------------------------
    {
        removeRecords("CONTRACTSPECIALCHARGECUST", new ArrayList(Arrays.asList("CONTRACT_ID","SPECIALCHARGE_ID")), new ArrayList(Arrays.asList(contractID,specialchargeID)));
		removeRecords("CONTRACTSPECIALCHARGE", new ArrayList(Arrays.asList("CONTRACT_ID","SPECIALCHARGE_ID")), new ArrayList(Arrays.asList(contractID,specialchargeID)));
    }

	/**
	 * Looks up the contract's CODE from its CONTRACT_ID and asks PricesPDHelper for that
	 * contract's general price for the charge. If no price is found, the loaded values stay as
	 * they are.
	 */
	private void findGeneralPrice(ContractSpecialCharge contractspecialcharge, SpecialCharge specialCharge) throws ServerArchipelException
	//----------------------------------------------------------
	{
		String contractCode = (String) HelperService.getObjectByCode("CONTRACT", "CODE", 1, new String[]{"CONTRACT_ID"}, new Object[]{contractspecialcharge.getContractID()});
		GenericSpecialChargePrice gp = Main.getBean(PricesPDHelper.class).getContractGeneralSpecialChargelPrice(contractCode, specialCharge);

		if( gp != null)
		{
			// For a fixed amount charge only the amount is replaced. A percentage charge receives
			// the percentage and both bounds.
			if( contractspecialcharge.isFixedAmount() )
			{
             contractspecialcharge.setNewAmount(gp.getPrice());
			}
			else
			{
              contractspecialcharge.setNewPercentage(gp.getPercentage());
              contractspecialcharge.setMinimumAmount(gp.getMinimumAmount());
              // The flag is only ever set to true here, never cleared. For example, a minimum of
              // 5.0 sets hasMinim, while a minimum of -999. is still stored but leaves the flag as
              // it was loaded.
              if (gp.getMinimumAmount() != -999.)
              {
                 contractspecialcharge.setHasMinim(true);
              }
              contractspecialcharge.setMaximumAmount(gp.getMaximumAmount());
              if (gp.getMaximumAmount() != -999.)
              {
                 contractspecialcharge.setHasMaxim(true);
              }
			}
		}
	}

	//--------------------------------------------------------------
    @Override
    public void createContractSpecialChargeCust(ContractSpecialCharge csc, long customerID) throws ServerArchipelException
    //--------------------------------------------------------------
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;

        try
        {
            sqlStatement = " insert into CONTRACTSPECIALCHARGECUST "
                         + " (CONTRACT_ID,"
                         + " SPECIALCHARGE_ID,"
                         + " CUSTOMER_ID,"
                         + " SYSTEMUSER_ID,"
                         + " TIMESTAMP) "
                         + " values ( "
                         + getParams(5)
                         + ")";
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, csc.getContractID());
            stmt.setLong(index++, csc.getID());
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++,new Timestamp(System.currentTimeMillis()));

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

    //--------------------------------------------------------------
    @Override
    public List<ContractSpecialCharge> loadAllContractSpecialChargesForCustomer(long customerID) throws ServerArchipelException
    //--------------------------------------------------------------
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        try
        {
            List<ContractSpecialCharge> contractSpecialCharges = new ArrayList<ContractSpecialCharge>();
            sqlStatement = "select CSC.SPECIALCHARGE_ID, "
                         + "       CSC.CONTRACT_ID, "
                         + "       C.CODE, "
                         + "       C.DESCRIPTION, "
                         + "       SC.CODE, "
                         + "       SCD.DESCRIPTION, "
                         + "       SC.FIXEDAMOUNT, "
                         + " \t\t\tSC.NEWAMOUNT, "
                         + "       SC.OLDAMOUNT, "
                         + "       SC.NEWPERCENTAGE, "
                         + "       SC.OLDPERCENTAGE, "
                         + "       SC.MINIMUMAMOUNT, "
                         + "       SC.MAXIMUMAMOUNT, "
                         + "       SC.ENABLEBILLASSURE, "
                         + "       CSC.SYSTEMUSER_ID, "
                         + "       CSC.TIMESTAMP  "
                         + " from CONTRACTSPECIALCHARGECUST CSC "
                         + " inner join SPECIALCHARGE SC "
                         + "    on SC.SPECIALCHARGE_ID = CSC.SPECIALCHARGE_ID "
                         + " left outer join SPECIALCHARGE_DESC SCD "
                         + "    on SCD.SPECIALCHARGE_ID = SC.SPECIALCHARGE_ID "
                         + "   and SCD.LANGUAGE_ID = ? "
                         + " inner join CONTRACT C "
                         + "    on C.CONTRACT_ID = CSC.CONTRACT_ID "
                         + " where CSC.CUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            // The language is bound first because its placeholder sits in the join, before the
            // customer placeholder in the where clause.
            stmt.setLong(1,getSession().getCurrentLanguage().getID());
            stmt.setLong(2,customerID);
            rs = stmt.executeQuery();
            PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
            Date currentDate = Date.valueOf(LocalDate.now());
            while (rs.next())
            {
                int index = 1;
               	//--------- Global Special Charge Information --------------------------------
               	ContractSpecialCharge specialCharge = new ContractSpecialCharge(rs.getLong(index++));
                Customer cust = new Customer(customerID);
                // 10 is passed through unchanged to the price list lookup.
                List<PriceListPerCustomer> priceLists = pdPrices.getAllActivePriceLists(cust, 10, currentDate, PriceListPerCustomer.class);

                specialCharge.setContractID(rs.getLong(index++));
                specialCharge.setContractCode(rs.getString(index++));
                specialCharge.setContractDesc(rs.getString(index++));
               	specialCharge.setCode(rs.getString(index++));
               	specialCharge.addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(index++)));		// Description
               	specialCharge.setFixedAmount(rs.getBoolean(index++));			// is fixed amount
                // A SQL NULL in these numeric columns is read as 0 by JDBC getDouble.
                specialCharge.setNewAmount(rs.getDouble(index++));
               	specialCharge.setOldAmount(rs.getDouble(index++));				        // amount
                specialCharge.setNewPercentage(rs.getDouble(index++));
                specialCharge.setOldPercentage(rs.getDouble(index++));
                specialCharge.setMinimumAmount(rs.getDouble(index++));
                specialCharge.setMaximumAmount(rs.getDouble(index++));
        	    // The price lookup runs here, between columns 12 and 13, so the remaining reads
        	    // must keep the column counter unchanged. Columns 13 to 15 are ENABLEBILLASSURE,
        	    // SYSTEMUSER_ID and TIMESTAMP.
        	    GenericSpecialChargePrice gp = pdPrices.findSpecialChargePrice(priceLists, specialCharge, cust, currentDate);
                if (gp == null)
                {
                    gp = pdPrices.findSpecialChargePrice(priceLists, specialCharge, cust, currentDate);
                }
                //Put prices
                if (gp != null)
                {
        			// As in findGeneralPrice, a fixed amount charge gets only the price, and a
        			// percentage charge gets the percentage and both bounds.
        			if (specialCharge.isFixedAmount())
        			{
                     specialCharge.setNewAmount(gp.getPrice());
        			}
        			else
        			{
                     specialCharge.setNewPercentage(gp.getPercentage());
                     specialCharge.setMinimumAmount(gp.getMinimumAmount());
                     specialCharge.setMaximumAmount(gp.getMaximumAmount());
        			}
                }

               	// Only the exact string "Y" enables the flag; null or any other value disables it.
               	specialCharge.setEnableBillAssure("Y".equals(rs.getString(index++)));
                specialCharge.setSystemUserID(rs.getLong(index++));
                specialCharge.setTimestamp(rs.getTimestamp(index++));
                contractSpecialCharges.add(specialCharge);
            }
            return contractSpecialCharges;
        }
        catch (SQLException e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return Collections.emptyList();
    }

    /**
     * Only the "CONTRACT" property is supported. It maps to the aliased column that
     * getSQLSelectAll makes available, and any other property throws.
     */
    @Override
    public String getDBColumnByProperty(String property)
    //--------------------------------------------------------------
    {
        if("CONTRACT".equals(property))
            return "csc.CONTRACT_ID";
        else
            throw new IllegalArgumentException("Wrong column property"+property);
    }

    // ************ NON EXPOSED METHODS ******************

    private static String getSQLSelectAll()
    //---------------------------------------------------------------------------
    {
        return " select CONTRACT_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP "
                + " from CONTRACTSPECIALCHARGE csc ";
    }

    /**
     * LOAD statement: it binds CONTRACT_ID then SPECIALCHARGE_ID and returns four columns, so
     * SYSTEMUSER_ID is column 3, as loadInfo and load expect.
     */
    private static String getSQLSelectOneRecord()
    //---------------------------------------------------------------------------
    {
        return " select CONTRACT_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP "
                   + " from CONTRACTSPECIALCHARGE csc "
                   + " where CONTRACT_ID = ? and SPECIALCHARGE_ID = ? ";
    }

    /**
     * CREATE statement: getParams(4) supplies the value list for the four columns, bound in order
     * by createOrStore.
     */
    private static String getSQLInsert()
    //---------------------------------------------------------------------------
    {
        return " insert into CONTRACTSPECIALCHARGE "
                    + " (CONTRACT_ID,"
                    + " SPECIALCHARGE_ID,"
                    + " SYSTEMUSER_ID,"
                    + " TIMESTAMP ) "
                    + " values ( "
                    + getParams(4)
                    + " )";
    }

    /**
     * STORE statement: four set parameters followed by two key parameters, six in total, matching
     * the extra bindings createOrStore adds when createOperation is false.
     */
    private static String getSQLUpdate()
    //---------------------------------------------------------------------------
    {
        return " update CONTRACTSPECIALCHARGE "
                    + " set  CONTRACT_ID = ?,"
                    + " SPECIALCHARGE_ID = ?,"
                    + " SYSTEMUSER_ID = ?,"
                    + " TIMESTAMP = ? "
                    + " where CONTRACT_ID = ? and SPECIALCHARGE_ID = ? ";
    }
}

package obvatia.dal.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.contract.ContractProductOrderDelivery;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persists ContractProductOrderDelivery rows, one per contract product, keyed by
 * CONTRACTPRODUCT_ID. Yes/no flags are stored as 'Y'/'N', except ORDERVIAWEB, which is stored as
 * 1/0.
 */
@Repository
/**
 * Delegate persistent class for ContractProductOrderDelivery
 *
 */
public final class PDContractProductOrderDelivery
		extends PersistenceDelegate<ContractProductOrderDelivery>
		implements IPDContractProductOrderDelivery 
{

	private IPDProduct pdProduct;
	private IPDContractProductBilling  pdContractProductBilling;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/**
	 * Constructor used to initialize the SQL statements. 
	 */
	public PDContractProductOrderDelivery()
	{
		// The statement texts are fixed at construction. CREATE and STORE both bind their values
		// through createOrStore, so their placeholder order must stay in step with it.
		CREATE        = getSQLInsert();
		STORE         = getSQLUpdate();
		REMOVE        = " delete from CONTRACTPRODUCTORDERDELIVERY where CONTRACTPRODUCT_ID = ? ";
		LOAD          = getSQLSelectOneRecord();
		// The "for update" locks the row for the rest of the transaction while SYSTEMUSER_ID and
		// TIMESTAMP are read.
		LOCK_AND_GET_UPD_INFO = " select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTORDERDELIVERY where CONTRACTPRODUCT_ID = ? for update ";
	}

	/**
	 * Implements the abstract method of the base class to load the information 
	 * of this business object from the database, using a prepared statement
	 * for loading. 
	 * 
	 * @param stmt 
	 *   The prepared statement to use to load the information of this 
	 *   business object from the database. 
	 * @param contractProductOrderDelivery
	 *   The business object into wich load the information.
	 * @throws Exception if an error occurred.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, ContractProductOrderDelivery contractProductOrderDelivery)
		throws Exception 
	{
		int index = 1;
		ResultSet rs = null;

		try
		{
			// Set the explicit values for placeholders marked by ?
			stmt.setLong(index, contractProductOrderDelivery.getID());
			rs = stmt.executeQuery();
			if (rs.next())
			{
			} else
			{
				// A missing row is reported as an SQLException carrying the NO_DATA_FOUND code, so
				// that ExceptionHandlerServer can recognise it.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}

			// Column 1 is CONTRACTPRODUCT_ID, which the caller already holds, so mapping starts at
			// column 2. The order of the setters below must match the column list in
			// getSQLSelectOneRecord.
			index = 2;
			contractProductOrderDelivery.setDelayedEvenExchange(rs.getInt(index++));
			contractProductOrderDelivery.setDeeDeliveryFrequency(rs.getInt(index++));
			contractProductOrderDelivery.setStraightEvenExchange("Y".equals(rs.getString(index++)));
			contractProductOrderDelivery.setOrderViaWeb(rs.getInt(index++) == 1);
			contractProductOrderDelivery.setSoilCountMethod(rs.getInt(index++));
			contractProductOrderDelivery.setCleanCount("Y".equals(rs.getString(index++)));
			contractProductOrderDelivery.setCodeUniquely("Y".equals(rs.getString(index++)));
			contractProductOrderDelivery.setOnsiteInventoryCount("Y".equals(rs.getString(index++)));
			contractProductOrderDelivery.setAutomaticSales("Y".equals(rs.getString(index++)));
			contractProductOrderDelivery.setCustomerRelated("Y".equals(rs.getString(index++)));
			contractProductOrderDelivery.setAutoReplAfterLifeTime("Y".equals(rs.getString(index++)));
			contractProductOrderDelivery.setAllowReturnToStock(rs.getInt(index++));
			contractProductOrderDelivery.setRaggedItemAction(rs.getInt(index++));
			contractProductOrderDelivery.setSystemUserID(rs.getLong(index++));
			contractProductOrderDelivery.setTimestamp(rs.getTimestamp(index++));
			// The NULL check must follow getInt on the same column, because wasNull reports on the
			// last column read and getInt returns 0 for NULL.
			int rule = rs.getInt(index++);
			// A NULL compliancy rule is mapped to 999
			contractProductOrderDelivery.setCompliancyRule(rs.wasNull() ? 999 : rule);
			contractProductOrderDelivery.setAutoSoilPercentage(rs.getDouble(index++));	
			contractProductOrderDelivery.setQuantityControl(rs.getInt(index++));

		} finally
		{
			if (rs != null)
			{
				rs.close();
			}
		}
	}

	/**
	 * Executes the prepared statement and handles either the CREATE or
	 * STORE operation. 
	 * 
	 * @param stmt 
	 *   The prepared statement to use to complete the operation. 
	 * @param contractProductOrderDelivery
	 *   The business object into wich load the information.
	 * @param sysUserID
	 *   To populate SYSTEMUSER_ID database field
	 * @param createOperation
	 *   Indicates if CREATE or STORE operation.
	 * @throws Exception
	 *   If an unexpected error occurs. 
	 * @return always 0
	 */
	public long createOrStore(
		PreparedStatement stmt,
		ContractProductOrderDelivery contractProductOrderDelivery, long sysUserID, boolean createOperation)
		throws Exception 
	{
		long id = 0;
		// Placeholder positions depend on the operation. On CREATE the ID takes position 1 and the
		// 18 attributes take 2 to 19, matching getParams(19) in the insert. On STORE the
		// attributes take 1 to 18 and the ID takes 19 for the WHERE clause.
		int index = 1;

		// If CREATE, then it is necessary to set the ID of the business
		// object to create in the database
		if (createOperation)
		{
			stmt.setLong(index++, contractProductOrderDelivery.getID());
		}

		// Set the attributes of the businessObject to create/store in the
		// table.
		stmt.setInt(index++, contractProductOrderDelivery.getDelayedEvenExchange());
		stmt.setInt(index++, contractProductOrderDelivery.getDeeDeliveryFrequency());
		stmt.setString(index++, contractProductOrderDelivery.isStraightEvenExchange() ? "Y" : "N");
		stmt.setInt(index++, contractProductOrderDelivery.isOrderViaWeb() ? 1 : 0);
		stmt.setInt(index++, contractProductOrderDelivery.getSoilCountMethod());
		stmt.setString(index++, contractProductOrderDelivery.isCleanCount() ? "Y" : "N");
		stmt.setString(index++, contractProductOrderDelivery.isCodeUniquely() ? "Y" : "N");
		stmt.setString(index++, contractProductOrderDelivery.isOnsiteInventoryCount() ? "Y" : "N");
		stmt.setString(index++, contractProductOrderDelivery.isAutomaticSales() ? "Y" : "N");
		stmt.setString(index++, contractProductOrderDelivery.isCustomerRelated() ? "Y" : "N");
		stmt.setString(index++, contractProductOrderDelivery.isAutoReplAfterLifeTime() ? "Y" : "N");
		stmt.setInt(index++, contractProductOrderDelivery.getAllowReturnToStock());
		stmt.setInt(index++, contractProductOrderDelivery.getRaggedItemAction());	
		stmt.setLong(index++,sysUserID);
		// The row timestamp is always the current time of this server, never the value held by the
		// business object.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		// Only 0, 1 and 2 are written as a compliancy rule; any other value, including the 999
		// that loadInfo uses for NULL, is written back as NULL. A load followed by a store
		// therefore keeps an unset rule unset: NULL is read as 999, and 999 is stored as NULL
		// again.
		if(contractProductOrderDelivery.getCompliancyRule() <= 2 && contractProductOrderDelivery.getCompliancyRule() >= 0){
			stmt.setInt(index++, contractProductOrderDelivery.getCompliancyRule());	
		} else { // rules outside 0..2 are stored as NULL
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		}
		stmt.setDouble(index++, contractProductOrderDelivery.getAutoSoilPercentage());	
		stmt.setInt(index++, contractProductOrderDelivery.getQuantityControl());		

		// If STORE, then we need to explicitely set the value of the ID to 
		// the read/write attribute that will be used in the WHERE clause 
		// of the statement to retrieve the record to update
		if (!createOperation)
		{
			stmt.setLong(index, contractProductOrderDelivery.getID());
		}

		// Go to the DB to execute sql statement
		int rows = stmt.executeUpdate();

		// If a row is not updated, then no data found error is thrown
		if (!createOperation)
		{
			// An update that touches no row means the record does not exist. This is turned into
			// the same NO_DATA_FOUND error that loadInfo raises. An insert is not checked this
			// way.
			if (rows == 0)
			{
				throw new SQLException(
					"",
					"",
					ExceptionHandlerServer.NO_DATA_FOUND);
			}
		}

		// The ID is supplied by the caller, so nothing is generated here and the result is always
		// 0.
		return id;
	}

	/**
	 * Calls createOrStore to execute the prepared statement for the CREATE
	 * operation. 
	 * 
	 * @param pstCreate 
	 *   The prepared statement to use to complete the operation. 
	 * @param contractProductOrderDelivery
	 *   The business object into wich load the information.
	 * @param sysUserID
	 *   To populate SYSTEMUSER_ID database field
	 * @throws Exception if an error occurred.
	 */
	@Override
	public long create(
		PreparedStatement pstCreate,
		ContractProductOrderDelivery contractProductOrderDelivery,
		long sysUserID)
		throws Exception 
	{
		return createOrStore(pstCreate, contractProductOrderDelivery, sysUserID, true);
	}

	/**
	 * Calls createOrStore to execute the prepared statement for the STORE
	 * operation. 
	 * 
	 * @param pstStore
	 *   The prepared statement to use to complete the operation. 
	 * @param contractProductOrderDelivery
	 *   The business object into wich load the information.
	 * @param sysUserID
	 *   To populate SYSTEMUSER_ID database field
	 * @throws Exception if an error occurred.
	 */
	@Override
	public void store(
		PreparedStatement pstStore,
		ContractProductOrderDelivery contractProductOrderDelivery, long sysUserID)
		throws Exception 
	{
		createOrStore(pstStore, contractProductOrderDelivery, sysUserID, false);
	}

	/**
	 * Returns a list of business objects that match given criteria. 
	 * 
	 * @param sc
	 *   A criteria object filled with one or more settings for 
	 *   search. 
	 * @throws ServerArchipelException if an error occurred.
	 */
	@Override
	public ArrayList<ContractProductOrderDelivery> getCollection(SelectionCriteria sc) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ContractProductOrderDelivery contractProductOrderDelivery;
		ArrayList<ContractProductOrderDelivery> al = null;

		try
		{
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
			{
				// The base select ends in "where 0=0", so extra criteria can always be appended
				// with AND, whether or not a WHERE clause already exists.
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);

			// Variables are bound only when criteria produced a WHERE fragment; a plain select-all
			// has no placeholders.
			if (sqlWhere != null)
        	{
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();
			// getFetchSize only sizes the list's initial capacity; the list still grows as rows
			// are read.
			al = new ArrayList<>(rs.getFetchSize());
			
			while (rs.next())
			{
				long id = rs.getLong(1);
				// Starting at 1 and incrementing once skips column 1, the ID already read above,
				// so mapping begins at column 2 as in loadInfo.
				int index = 1;
				index++;
				contractProductOrderDelivery = new ContractProductOrderDelivery(id);
				// Copy data from the result set into the business object.
				contractProductOrderDelivery.setDelayedEvenExchange(rs.getInt(index++));
				contractProductOrderDelivery.setDeeDeliveryFrequency(rs.getInt(index++));
				contractProductOrderDelivery.setStraightEvenExchange("Y".equals(rs.getString(index++)));
				contractProductOrderDelivery.setOrderViaWeb(rs.getInt(index++) == 1);
				contractProductOrderDelivery.setSoilCountMethod(rs.getInt(index++));
				contractProductOrderDelivery.setCleanCount("Y".equals(rs.getString(index++)));
				contractProductOrderDelivery.setCodeUniquely("Y".equals(rs.getString(index++)));
				contractProductOrderDelivery.setOnsiteInventoryCount("Y".equals(rs.getString(index++)));
				contractProductOrderDelivery.setAutomaticSales("Y".equals(rs.getString(index++)));
				contractProductOrderDelivery.setCustomerRelated("Y".equals(rs.getString(index++)));
				contractProductOrderDelivery.setAutoReplAfterLifeTime("Y".equals(rs.getString(index++)));
				contractProductOrderDelivery.setAllowReturnToStock(rs.getInt(index++));
				contractProductOrderDelivery.setRaggedItemAction(rs.getInt(index++));
				contractProductOrderDelivery.setSystemUserID(rs.getLong(index++));
				contractProductOrderDelivery.setTimestamp(rs.getTimestamp(index++));
				// A NULL compliancy rule is mapped to 999, as in loadInfo.
				int rule = rs.getInt(index++);
				contractProductOrderDelivery.setCompliancyRule(rs.wasNull() ? 999 : rule);
				contractProductOrderDelivery.setAutoSoilPercentage(rs.getDouble(index++));
				contractProductOrderDelivery.setQuantityControl(rs.getInt(index++));

				al.add(contractProductOrderDelivery);
			}
		} catch (Exception e)
		{
			// On error, control falls through to the return, so the result is whatever was built
			// before the failure: null if the query never ran, or a partly filled list.
			ExceptionHandlerServer.handle(e);
		} finally
		{
			try
			{
				if (rs != null)
				{
					rs.close();
				}
				if (stmt != null)
				{
					stmt.close();
				}
			} catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
		// With no matching rows this returns an empty list rather than null.
		return al;
	}
	
	/**
	 * Returns the sql statement for select all 
	 * 
	 * @return Sql statement for select all 
	 */
	private static String getSQLSelectAll()
	{

		String customizedSelect =
			" select CONTRACTPRODUCT_ID, DELAYEDEVENEXCHANGE, DEEDELIVERYSCHEME, "
				+ "STRAIGHTEVENEXCHANGE, ORDERVIAWEB, SOILCOUNTMETHOD, "
				+ "         CLEANCOUNT, CODEUNIQUELY, ONSITEINVENTORYCOUNT, AUTOMATICSALES, CUSTOMERRELATED, "
                + "AUTOREPLAFTERLIFETIME, ALLOWRETURNTOSTOCK, "
                + "         RAGGEDITEMACTION, SYSTEMUSER_ID, TIMESTAMP, COMPLIANCYRULE, AUTOSOILPERCENTAGE, QUANTITYCONTROL "
				+ " from CONTRACTPRODUCTORDERDELIVERY "
				+ " where 0=0";
		return customizedSelect;
	}

	/**
	 * Returns the sql statement for select for one record 
	 * 
	 * @return Sql statement for select for one record 
	 */
	private static String getSQLSelectOneRecord()
	{
		String customizedSelectOne =
			" select CONTRACTPRODUCT_ID, DELAYEDEVENEXCHANGE, DEEDELIVERYSCHEME, "
				+ "STRAIGHTEVENEXCHANGE, ORDERVIAWEB, SOILCOUNTMETHOD, "
				+ "         CLEANCOUNT, CODEUNIQUELY, ONSITEINVENTORYCOUNT, AUTOMATICSALES, CUSTOMERRELATED, "
                + "AUTOREPLAFTERLIFETIME, ALLOWRETURNTOSTOCK, "
                + "         RAGGEDITEMACTION, SYSTEMUSER_ID, TIMESTAMP, COMPLIANCYRULE, AUTOSOILPERCENTAGE, QUANTITYCONTROL "
				+ " from CONTRACTPRODUCTORDERDELIVERY "
				+ " where CONTRACTPRODUCT_ID = ? ";
		return customizedSelectOne;
	}

	/**
	 * Returns the sql statement for create 
	 * 
	 * @return Sql statement for create 
	 */
	private static String getSQLInsert()
	{
		return " insert into CONTRACTPRODUCTORDERDELIVERY " +
					" (CONTRACTPRODUCT_ID, DELAYEDEVENEXCHANGE, DEEDELIVERYSCHEME, " +
					"STRAIGHTEVENEXCHANGE, ORDERVIAWEB, SOILCOUNTMETHOD, " +
					" CLEANCOUNT, CODEUNIQUELY, ONSITEINVENTORYCOUNT, AUTOMATICSALES, CUSTOMERRELATED, " +
					"AUTOREPLAFTERLIFETIME, ALLOWRETURNTOSTOCK, " +
					"  RAGGEDITEMACTION, SYSTEMUSER_ID, TIMESTAMP, COMPLIANCYRULE, AUTOSOILPERCENTAGE, QUANTITYCONTROL ) " +
					" values ( " + getParams(19) + " )";
		}

	/**
	 * Returns the sql statement for update 
	 * 
	 * @return Sql statement for update 
	 */
	private static String getSQLUpdate()
	{
		String customizedUpdate =
			" update CONTRACTPRODUCTORDERDELIVERY " +
			" set  DELAYEDEVENEXCHANGE = ?, DEEDELIVERYSCHEME = ?, " +
			"STRAIGHTEVENEXCHANGE = ?, ORDERVIAWEB = ?, SOILCOUNTMETHOD = ?, " +
			"     CLEANCOUNT = ?, CODEUNIQUELY = ?, ONSITEINVENTORYCOUNT = ?, AUTOMATICSALES = ?, CUSTOMERRELATED = ?, " +
			"AUTOREPLAFTERLIFETIME = ?, " +
			"      ALLOWRETURNTOSTOCK = ?, " +
			"RAGGEDITEMACTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, COMPLIANCYRULE = ?, AUTOSOILPERCENTAGE = ?, " +
			"      QUANTITYCONTROL = ? " +
			" where CONTRACTPRODUCT_ID = ? ";
		return customizedUpdate;
	}


	/**
	 * Runs after a store. When the Merchandise Buyout Charge module is active and
	 * ALLOWRETURNTOSTOCK is anything other than 4, the buyout-charge data for this contract
	 * product is cleared.
	 */
	@Override
	protected void actionsAfterStorePO(ContractProductOrderDelivery cpod) throws ServerArchipelException {
		/*
		 *  Update the BegroerProtectionPO when module Merchandise Buyout Charge is activated
		*/		
		if(hasMerchandiseBuyoutCharge() && cpod. getAllowReturnToStock() != 4){
			// The bean is looked up on each call instead of being held in a field.
			IPDContractProductBgProtection pdContractProductBgProtection =
					Main.getBean(IPDContractProductBgProtection.class);
			
			pdContractProductBgProtection.clearMBYOForContractProduct(cpod.getID());
		}		
	}
	private boolean hasMerchandiseBuyoutCharge() {
		// Whether the module is active is read from the system settings on every call.
		return systemSettingsAndModulesMgr.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE);
	}
	

	
	/**
	 * Indicates if the Contract Product is set to use automatic sales
	 * 
	 * @param contractProductID
	 * @return		true if a record in CPOD is found with these values
	 * 
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean isContractProductAutomaticSales(long contractProductID)	throws ServerArchipelException{

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		
		try{
		
			// Only existence matters here: a row for the contract product with AUTOMATICSALES =
			// 'Y' gives true, and a missing row or any other flag value gives false.
			String sqlStatement = 
				"	select 1 " + 
				"  from CONTRACTPRODUCTORDERDELIVERY CPOD " +
				" where CPOD.CONTRACTPRODUCT_ID = ? and " +
				" CPOD.AUTOMATICSALES = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractProductID);			
			stmt.setString(2, "Y");
			
			rs = stmt.executeQuery();
			// On an exception the handler runs and false is returned unless a row was already
			// found.
			result = rs.next();
			
		} catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
  			DbUtils.close(rs, stmt);
		}
		
		return result;		
	}
	
		
	/**
	 * Returns the Compliancy Rule set for the Contract Product, if any.
	 * If no record is found on the database the method returns -1;
	 * if the record has no Compliancy Rule set it returns 999.
	 * 
	 * @param contractProductID		The ID of the Contract Product to query
	 * @return						An integer with the code for one of the values of the Compliancy Rule,
	 * 									999 if no Compliancy Rule was set, or -1 if no record was found.
	 * 
	 * @throws ServerArchipelException
	 */
	@Override
	public int getLogisticCompliancyRuleForContractProduct(long contractProductID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The result keeps -1 when no row exists for the contract product, so -1 means "no record"
		// and 999 means "record without a rule".
		int compliancyRule = -1;

		try{
			String sqlStatement = 
				"	select CPOD.COMPLIANCYRULE " + 
				"from CONTRACTPRODUCTORDERDELIVERY CPOD " +
				"where CPOD.CONTRACTPRODUCT_ID = ?"; 
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractProductID);
			
			rs = stmt.executeQuery();
			if(rs.next()){
				compliancyRule = rs.getInt(1);
				// wasNull is checked right after getInt, since a NULL column makes getInt return
				// 0, which could be confused with rule 0.
				if(rs.wasNull()){
					compliancyRule = 999;
				}
			}
			
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
  			DbUtils.close(rs, stmt);
		}
		
		return compliancyRule;
	}
	
	@Override
	public int getAllowReturnToStockForContractProduct(long contractProductID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The result keeps -1 when no record exists, while a record with NULL in
		// ALLOWRETURNTOSTOCK gives 0.
		int allowReturnToStock = -1;

		try{
			String sqlStatement = 
				"select CPOD.ALLOWRETURNTOSTOCK\n" + 
				"  from CONTRACTPRODUCTORDERDELIVERY CPOD\n" +
				" where CPOD.CONTRACTPRODUCT_ID = ?"; 
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractProductID);
			
			rs = stmt.executeQuery();
			if(rs.next()){
				allowReturnToStock = rs.getInt(1);
				if(rs.wasNull()){
					allowReturnToStock = 0;
				}
			}
			
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
  			DbUtils.close(rs, stmt);
		}
		
		return allowReturnToStock;
	}
	
    /**
     * Resets AUTOSOILPERCENTAGE to 0 on every contract product of the given product and stamps
     * each touched row with the current user and time. A product without contract products updates
     * nothing and raises no error.
     */
    @Override
    public void removeAutoSoilInformationOnProductContracts(long productID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;        
        
        try
        {
            String sqlStatement = "update CONTRACTPRODUCTORDERDELIVERY CPOD " +
                                  "  set CPOD.AUTOSOILPERCENTAGE = 0, CPOD.SYSTEMUSER_ID = ?, CPOD.TIMESTAMP = ? " +
                                  "where CPOD.CONTRACTPRODUCT_ID in " +
                                  "      (select CP.CONTRACTPRODUCT_ID " +
                                  "         from CONTRACTPRODUCT CP " + 
                                  "        where CP.PRODUCT_ID = ?)";
            stmt = con.prepareStatement(sqlStatement);
            
            int index = 1;
            stmt.setLong(index++, getSysUserID());
            // This uses LocalDateTime.now(), the server's local time, as createOrStore does with
            // System.currentTimeMillis().
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index, productID);

            stmt.executeUpdate(); 
        }
        catch(SQLException e)
        {
            ExceptionHandlerServer.handle(e);
         
        }
        finally
        {
            DbUtils.close(stmt);
        }        
    }	

	

	
}

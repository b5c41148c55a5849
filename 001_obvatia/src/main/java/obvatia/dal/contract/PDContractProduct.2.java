package obvatia.dal.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractComponentBgProtection;
import obvatia.bl.contract.ContractProduct;
import obvatia.bl.contract.ContractProductBgProtection;
import obvatia.bl.contract.ContractProductBilling;
import obvatia.bl.contract.ContractProductOrderDelivery;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDApplicationServer;
import obvatia.dal.product.IPDProduct;
import obvatia.dto.DTONumber;
import obvatia.dto.contract.DTOContractForContractProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDContractProduct extends PersistenceDelegate<ContractProduct> implements IPDContractProduct {

	private IPDApplicationServer 				pdApplicationServer;
	private IPDContractComponentBgProtection 	pdContractComponentBgProtection;
	private IPDProduct 							pdProduct;
	private IPDContractProductBilling			pdContractProductBilling;
	private SystemSettingsAndModulesMgr			systemSettingsAndModulesMgr;


    
    /**
     * Sets the delayed / straight even exchange flags of the order delivery from the product's
     * exchange method and type of merchandise, and from the billing settings.
     */
    private void setExchangeMethodOnCPOD(ContractProductOrderDelivery contractProductOrderDelivery) throws ServerArchipelException
    {
    	DTONumber dtoExchangeTom = pdProduct.getProductExchangeMethodAndTomForContractProduct(contractProductOrderDelivery.getID());
    	ContractProductBilling cpb = pdContractProductBilling.getMinimalInfo(contractProductOrderDelivery.getID());
    	// When no exchange method is found the flags keep whatever values the order delivery
    	// already had, and the billing settings are ignored.
    	if(dtoExchangeTom != null)
    	{
    		int exchangeMethod = (int) dtoExchangeTom.getID();
    		int typeOfMerch = (int) dtoExchangeTom.getNumber();
    		
    		// Linen or garments (types 1 and 2) with exchange method 1 or 3 get a delayed even
    		// exchange, and the straight flag is cleared so the two flags never both hold.
    		if((typeOfMerch == 1 || typeOfMerch == 2) && (exchangeMethod == 1 || exchangeMethod == 3))
    		{
    			contractProductOrderDelivery.setDelayedEvenExchange(1);
    			contractProductOrderDelivery.setStraightEvenExchange(false);
    		}
    		
    		// Exchange method 2 on linen or garments is the only case that turns on the straight
    		// even exchange.
    		if((typeOfMerch == 1 || typeOfMerch == 2) && (exchangeMethod == 2))
    		{
    			contractProductOrderDelivery.setStraightEvenExchange(true);
    			contractProductOrderDelivery.setDelayedEvenExchange(0);
    		}
    		
    		// Type of merchandise 3 never takes part in an even exchange, whatever the exchange
    		// method.
    		if((typeOfMerch == 3))
    		{
    			contractProductOrderDelivery.setDelayedEvenExchange(0);
    			contractProductOrderDelivery.setStraightEvenExchange(false);
    		}
    		
    		// This check runs last so it overrides the flags set above: billing method 1 with
    		// changes per week forces a delayed exchange even for type 3 or exchange method 2. It
    		// only applies when the product exchange info was found.
    		if(cpb != null && cpb.getBillingMethod() == 1 && cpb.isChangesPerWeek())
    		{
    			contractProductOrderDelivery.setDelayedEvenExchange(1);
    			contractProductOrderDelivery.setStraightEvenExchange(false);
    		}
    	}
    }

    /**
     * Defaults come from the contract level budget protection; with no such record, or a type of
     * merchandise other than 1 or 2, the product protection is left unchanged.
     */
    private void setDefaultBudgetProtection(ContractProduct contractProduct , ContractProductBgProtection cpbg, ContractProductBilling cpb) throws ServerArchipelException {
    	ContractComponentBgProtection ccbp = pdContractComponentBgProtection.getContractComponentBgProtectionByContractID(contractProduct.getContract().getID());
    	if(ccbp != null){
    		if(contractProduct.getProduct().getTypeOfMerchandise() == 1){
    			setDefaultBudgetProtectionForLinen(contractProduct , cpbg ,ccbp );
    		}else if(contractProduct.getProduct().getTypeOfMerchandise() == 2){
    			setDefaultBudgetProtectionForGarments(contractProduct , cpbg , cpb , ccbp);
    		}

    	}
    }

    private void setDefaultBudgetProtectionForLinen(ContractProduct contractProduct , ContractProductBgProtection cpbg, ContractComponentBgProtection ccbp) throws ServerArchipelException{
    	
			boolean hasBPMMPEnhanced = systemSettingsAndModulesMgr.hasModule(ABSModules.BPMMPENHANCED);
			pdProduct.loadMaterialBudgetProtectionInfo(contractProduct.getProduct());
			
			if(contractProduct.getProduct().getMaterialMaintenanceProtection() == 1){
				// With the enhanced module and a positive contract percentage the product's own
				// default percentage is used instead, e.g. contract 5.0 and product default 3.0
				// gives 3.0; without the module it stays 5.0.
				cpbg.setMmpSpecificPercentage(ccbp.getMaterialMaintenancePercentage()  > 0.0 && hasBPMMPEnhanced ? contractProduct.getProduct().getMMPDefaultPercentage() : ccbp.getMaterialMaintenancePercentage());
			}else{
				//if not selected Clear the Mat Maintenance percentage
				cpbg.setMmpSpecificPercentage(0.0);
			}
	    	
	    	// Material loss protection is only carried over when both the contract percentage is
	    	// positive and the product has it selected; otherwise it is cleared to 0.0.
	    	cpbg.setMLPSpecificPercentage(ccbp.getMaterialLossPercentage() > 0.0 && contractProduct.getProduct().getMaterialLossProtection() == 1 ? ccbp.getMaterialLossPercentage() : 0.0);
    }
    
    private void setDefaultBudgetProtectionForGarments(ContractProduct contractProduct , ContractProductBgProtection cpbg, ContractProductBilling cpb, ContractComponentBgProtection ccbp) throws ServerArchipelException{
		// MBYO = Merchandise Buyout Charge (Y / N)
    	int allowedReturnToStock = pdApplicationServer.getObjectByCode("CONTRACTPRODUCTORDERDELIVERY" , "ALLOWRETURNTOSTOCK" , 1 ,
    						new String[]{"CONTRACTPRODUCT_ID"} , new Object[]{contractProduct.getID()} , Integer.class);
    	
    	// Return to stock value 4 marks the no charge buyout case, which turns off garment
    	// maintenance and loss below.
    	boolean isNoChargeMBYO = allowedReturnToStock == 4;
    	boolean merchandiseBuyOutCharge = "Y".equals(pdApplicationServer.getObjectByCode("CONTRACTCOMPONENTGRMCHARGES" , "MERCHANDISEBUYOUTCHARGE", 1, 
    			new String[]{"CONTRACT_ID"}, new Object[]{contractProduct.getContract().getID()} , String.class));
    	
    	// This reads the billing passed in, so it must not be null here even though other callers
    	// allow a missing billing.
    	boolean isSelectedBillMethod4ForCogOrSales = (cpb.getBillingMethod() == 4 && 
    			  (cpb.getChargeWashesOnlyForCOG() == 3 || 
    			   cpb.getChargeWashesOnlyForCOG() == 4));
    	
    	cpbg.setGarmentSetup(ccbp.isGarmentSetup());
    	cpbg.setGarmentMaintenance(((isNoChargeMBYO) ? false : ccbp.isGarmentMaintenance()));
    	cpbg.setGarmentLoss(((isNoChargeMBYO ) ? false : ccbp.isGarmentLoss()));
    	cpbg.setGarmentRepair(ccbp.isGarmentRepair());
    	cpbg.setGarmentEmblem(ccbp.isGarmentEmblem());
    	// Loss percentage falls back to 100.0 both for the no charge buyout case and when the
    	// contract has no garment loss.
    	cpbg.setGarmentLossPercentage(((isNoChargeMBYO) ? 100.0 : ccbp.isGarmentLoss() ? ccbp.getGarmentLossPercentage() : 100.0));
    	
    	// The buyout percentage is only copied when maintenance and loss are both off, the
    	// contract charges for merchandise buyout, and billing method 4 is not charging washes
    	// only for values 3 or 4.
    	if(!cpbg.isGarmentLoss() && !cpbg.isGarmentMaintenance() && isNoChargeMBYO && merchandiseBuyOutCharge && !isSelectedBillMethod4ForCogOrSales){
    		cpbg.setMBYOPercentage(ccbp.getMBYOPercentage());
    	}
    }

	/**
	 * @return the sql statement to select one record
	 */
	private static String getSQLSelectOneRecord() {
		// Each description sub-select takes its own "?" placeholder, so a caller binds four values
		// for the descriptions, in the order product, size definition, finishing method, product
		// group, before binding the contract product id.
		String sqlStatement = " select CP.CONTRACTPRODUCT_ID, CP.CONTRACT_ID, CP.PRODUCT_ID, P.CODE, " +
							getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", "?" ) + ", " +
							"P.TYPEOFMERCHANDISE, P.PACK, P.PACKTYPE, P.CHARGELOSSFORPOOL, " +
							"\t\t\t\tSD.SIZEDEFINITION_ID, SD.CODE, " +
							getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION", "?" ) + ", " +
							"\t\t\t\tFM.FINISHINGMETHOD_ID, FM.CODE, " +
							getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD", "?" ) + ", " +
							"PG.PRODUCTGROUP_ID, PG.CODE, PG.PRICECHECK, " +
							getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID", "PRODUCTGROUP", "?" ) + ", " +
							" " + "CP.STARTDATE, " + " CP.ENDDATE, " + " CP.SYSTEMUSER_ID, " + " CP.TIMESTAMP, " + " CP.RELEASED, " + " P.MATERIALMAINTENANCEPROTECTION, " +
							" P.SALESONLY, " +
							" CPM.BRANDLESS, " +
							" P.MMPDEFAULTPERCENTAGE, " +
							" P.AUTOSOIL, " +
							" P.MATERIALLOSSPROTECTION,"+
							" P.AUTOREPLACEMENT, " +
							" CPB.BILLINGMETHOD " +
			 				"\r\n from " +
							"CONTRACTPRODUCT CP " +
							"  join CONTRACTPRODUCTBILLING CPB on CPB.CONTRACTPRODUCT_ID =  CP.CONTRACTPRODUCT_ID" +
							"," +
							"       PRODUCT P," +
							"       SIZEDEFINITION SD," +
							"      FINISHINGMETHOD FM," +
							"      PRODUCTGROUP PG," +
							"      CONTRACTPRODUCTMISCELLANEOUS CPM " +
							
							"\r\n \twhere\tP.PRODUCT_ID = CP.PRODUCT_ID " +
							" and ",
							sqlColumnName = "SD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID " +
							" and ",
							sqlWhereClause = "FM.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID " +
							" and P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID " +
							" and CPM.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID " + 
							" and CP.CONTRACTPRODUCT_ID = ? ";

		// The statement is built from three pieces declared in one declaration; appending them in
		// this order restores the full where clause, so the placeholders end up as three language
		// ids first and the contract product id last.
		sqlStatement += sqlColumnName + sqlWhereClause;

		return sqlStatement;
	}

	/**
	 * @return the sql statement to insert record
	 */
	private static String getSQLInsert() {
		String sqlStatement = " insert into CONTRACTPRODUCT " + " (CONTRACTPRODUCT_ID, " + "CONTRACT_ID, " 
				+ "PRODUCT_ID, " + "SIZEDEFINITION_ID, " + "FINISHINGMETHOD_ID, " + "STARTDATE, " + "ENDDATE, " + "SYSTEMUSER_ID, " + "TIMESTAMP, " + "RELEASED" + " ) "
				+ " values" + " ( " + getParams(10) + " )";

		return sqlStatement;
	}

	/**
	 * @return the sql statement to update the record
	 */
	private static String getSQLUpdate() {
		String sqlStatement = " update CONTRACTPRODUCT " + " set  " + "CONTRACT_ID = ?, " + "PRODUCT_ID = ?, " + "SIZEDEFINITION_ID = ?, " 
				+ "FINISHINGMETHOD_ID = ?, " + "STARTDATE = ?, " + "ENDDATE = ?, " + "SYSTEMUSER_ID = ?, " + "TIMESTAMP = ?, " + "RELEASED = ? "
				+ " where CONTRACTPRODUCT_ID = ? ";

		return sqlStatement;
	}

	/**
	 * @return the sql statement to delete the record
	 */
	private static String getSQLDelete() {
		String sqlStatement = " delete from CONTRACTPRODUCT where CONTRACTPRODUCT_ID = ? ";

		return sqlStatement;
	}

	/**
	 * @return the sql statement to lock the record and get update info
	 */
	private static String getLockAndGetUpdateInfo() {
		// The row lock is held until the surrounding transaction ends, so the user and timestamp
		// read here cannot change before the update.
		String sqlStatement = " select " + "SYSTEMUSER_ID, " + "TIMESTAMP" + " from " + "CONTRACTPRODUCT" + " where " + "CONTRACTPRODUCT_ID = ?"
				+ " for update ";

		return sqlStatement;
	}

	/**
	 * (non-Javadoc)
	 * @see obvatia.dal.contract.IPDContractProduct#updateContractProductsForExtendedContract(obvatia.bl.contract.Contract, long, long)
	 */
	public void updateContractProductsForExtendedContract(Contract contract, long contractEndDateLong, long newEndDateLong) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    String sqlStatement = null;
	    try {
	    	Date newEndDate = ABSDateUtils.fromLongToDate(newEndDateLong);
	    	Date contractEndDate = ABSDateUtils.fromLongToDate(contractEndDateLong);
	    	
	        sqlStatement = 
	        	" update CONTRACTPRODUCT CPR " + 
	        	"   set CPR.ENDDATE = greatest(?, CPR.STARTDATE)," +
	        	" CPR.SYSTEMUSER_ID = ?," + 
	        	" CPR.TIMESTAMP = ? " + 
	        	" where CPR.CONTRACT_ID = ? " +
	        	"   and CPR.ENDDATE >= ?";
	        int index = 1;
	        stmt = con.prepareStatement(sqlStatement);
	        stmt.setDate(index ++, newEndDate);
	        stmt.setLong(index ++, getSession().getSysUserProfile().getID());
	        stmt.setTimestamp(index ++, new Timestamp(System.currentTimeMillis()));
	        stmt.setLong(index ++, contract.getID());
	        stmt.setDate(index ++, contractEndDate);
	        stmt.executeUpdate();
	    } catch (SQLException e) {
	        ExceptionHandlerServer.handle(e);
	        return;
	    } finally {
	        DbUtils.close(stmt);
	    }
	}
	
	/**
	 * (non-Javadoc)
	 * @see obvatia.dal.contract.IPDContractProduct#updateContractProductsForTerminatedContract(obvatia.bl.contract.Contract, long)
	 */
	public void updateContractProductsForTerminatedContract(Contract contract, long newTerminationDateLong) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    String sqlStatement = null;
	    try {
	    	Date newTerminationDate = ABSDateUtils.fromLongToDate(newTerminationDateLong);
	    	
	        sqlStatement = " update CONTRACTPRODUCT CPR " + 
	        			"   set CPR.ENDDATE = greatest(?, CPR.STARTDATE) " +
	        			" where CPR.CONTRACT_ID = ? " +
	        			"   and CPR.ENDDATE >= ? ";
	        int index = 1;
	        stmt = con.prepareStatement(sqlStatement);
	        stmt.setDate(index ++, newTerminationDate);
	        stmt.setLong(index ++, contract.getID());
	        stmt.setDate(index ++, newTerminationDate);
	        stmt.executeUpdate();
	    } catch (SQLException e) {
	        ExceptionHandlerServer.handle(e);
	        return;
	    } finally {
	        DbUtils.close(stmt);
	    }
	}
	
	/**
	 * (non-Javadoc)
	 * @see obvatia.dal.contract.IPDContractProduct#updateEndDate(long)
	 */
	public void updateEndDate(long contractProductID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    String sqlStatement = null;
	    try {
	    	// The end date is set to the current server date, not a date supplied by the caller.
	    	Date terminationDate = new Date(System.currentTimeMillis());
	    	
	        sqlStatement = " update CONTRACTPRODUCT CPR " + 
	        			"   set CPR.ENDDATE = ?," +
	        			" CPR.SYSTEMUSER_ID = ?," + 
	        			" CPR.TIMESTAMP = ? " + 
	        			" where CPR.CONTRACTPRODUCT_ID = ? ";
	        int index = 1;
	        stmt = con.prepareStatement(sqlStatement);
	        stmt.setDate(index ++, terminationDate);
	        stmt.setLong(index ++, getSession().getSysUserProfile().getID());
	        stmt.setTimestamp(index ++, new Timestamp(System.currentTimeMillis()));
	        stmt.setLong(index ++, contractProductID);
	        stmt.executeUpdate();
	    } catch (SQLException e) {
	        ExceptionHandlerServer.handle(e);
	        return;
	    } finally {
	        DbUtils.close(stmt);
	    }
	}
	
	/**
	 * Helper method to get the column name from the property
	 * 
	 * @param property
	 * @return String the column name
	 */
	public String getDBColumnByProperty(String property) {
		if (property.equals("contract_id")) {
			return "CONTRACT_ID";
 		}
		// Only "contract_id" is mapped; any other property throws.
		throw new IllegalArgumentException("Wrong property : " + property);
	}
	
	/**
	 * (non-Javadoc)
	 * @see obvatia.dal.contract.IPDContractProduct#getAllContractInfoForContractProduct(long)
	 */
	public DTOContractForContractProduct getAllContractInfoForContractProduct(long contractID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DTOContractForContractProduct dto = new DTOContractForContractProduct(contractID);
        try {
        	
        	String sqlStatement = 
        		"\t select " +
        		"CCM.SOILCOUNT, " +
        		"CCB.CHARGELOSSFORPOOLITEMS, " +
        		"CCB.SPLITINVOICESPERACTIVITY, " +
        		"CCB.CHARGELOSSFORUNIQUEPOOLDAYS, " +
        		"       \tCCM.INTERNETORDERING, " +
        		"CCM.CUSTOMERRELATED, " +
        		"CCGS.ALLOWAUTOMATICSALES, " +
        		"CCGC.MERCHANDISEBUYOUTCHARGE " + 
        		"  from CONTRACT C " +
        		"  \t\t\tleft outer join CONTRACTCOMPONENTBILLING CCB on CCB.CONTRACT_ID = C.CONTRACT_ID " +
        		"  \t\t\tleft outer join CONTRACTCOMPONENTMISC CCM on CCM.CONTRACT_ID = C.CONTRACT_ID " +
        		"  \t\t\tleft outer join CONTRACTCOMPONENTPAYMENT CCP on CCP.CONTRACT_ID = C.CONTRACT_ID " +
        		"  \t\t\tleft outer join CONTRACTCOMPONENTGRMSETTINGS CCGS on CCGS.CONTRACT_ID = C.CONTRACT_ID " +
        		"  \t\t\tleft outer join CONTRACTCOMPONENTGRMCHARGES CCGC on CCGC.CONTRACT_ID = C.CONTRACT_ID " +
        		"\t where C.CONTRACT_ID = ?";
        	
        	stmt = con.prepareStatement(sqlStatement);
        	stmt.setLong(1, contractID);
        	rs = stmt.executeQuery();
        	// The contract is the driving table with outer joins, so at most the contract row is
        	// read; when the contract does not exist the DTO keeps its default values.
        	if(rs.next()){
        		int idx = 1;
        		// Flag columns hold "Y" or "N"; null from a missing component reads as false.
        		dto.setSoilCount("Y".equals(rs.getString(idx ++)));
        		// A null numeric column from a missing component reads as 0.
        		dto.setChargeLossForPoolItems(rs.getInt(idx ++));
        		dto.setSplitInvoicesPerActivity("Y".equals(rs.getString(idx ++)));
        		dto.setChargeLossForUniquePoolDays(rs.getInt(idx ++));
        		dto.setInternetOrdering("Y".equals(rs.getString(idx ++)));
        		dto.setCustomerRelated(rs.getInt(idx ++));
        		dto.setAllowAutomaticSales("Y".equals(rs.getString(idx ++)));
        		dto.setMerchandiseBuyoutCharge("Y".equals(rs.getString(idx ++)));
        	}
        	
        	return dto;
        } catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        	// Errors are passed to the handler and null is returned, so callers must allow for a
        	// null result.
        	return null;
        } finally {
        	DbUtils.close(rs, stmt);
        }
	}
	
	/**
	 * (non-Javadoc)
	 * @see obvatia.dal.contract.IPDContractProduct#getAvailableContractProducts(long)
	 */
	public ArrayList<ContractProduct> getAvailableContractProducts(long contractID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ContractProduct> contractProducts = new ArrayList<ContractProduct>();
        try {
        	
        	String sqlStatement = " select " + "CP.CONTRACTPRODUCT_ID, " + "P.PRODUCT_ID, " + "P.CODE, " + 
        								getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") + ", " +
        						"\t\t\t\tSD.SIZEDEFINITION_ID, SD.CODE, " +
        						"FM.FINISHINGMETHOD_ID, FM.CODE, " +
        						"CP.STARTDATE," +
        						" CPB.BILLINGMETHOD " +
			 				"\r\n  from CONTRACTPRODUCT CP join CONTRACTPRODUCTBILLING CPB on CPB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID " +
        						"\r\n, " +
        					    " PRODUCT P, SIZEDEFINITION SD, FINISHINGMETHOD FM " +
        					    "\r\n where CP.PRODUCT_ID = P.PRODUCT_ID " +
        					    "\r\n   and CP.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID " +
        					    "\r\n   and CP.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID " +
        					    "\r\n   and CP.CONTRACT_ID = ? " +
        					    "   and CP.ENDDATE >= ? " +
        					    "\r\n   and CP.RELEASED = ? ";
        	
        	stmt = con.prepareStatement(sqlStatement);
        	int index = 1;
        	// The language id fills the placeholder inside the description sub-select, which comes
        	// before the where clause placeholders.
        	stmt.setLong(index++, getSession().getCurrentLanguage().getID());
        	stmt.setLong(index++, contractID);
        	// Only products whose end date is today or later and that are released are returned.
        	stmt.setDate(index++, new Date(System.currentTimeMillis()));
        	stmt.setString(index++, "Y");
        	rs = stmt.executeQuery();
        	while(rs.next()) {
        		index = 1;
        		ContractProduct cp = new ContractProduct(rs.getLong(index ++));
        		cp.setProduct(new Product(rs.getLong(index ++)));
        		cp.getProduct().setCode(rs.getString(index ++));
        		DescriptionObject descObj = new DescriptionObject();
        		descObj.setLanguage(getSession().getCurrentLanguage());
        		descObj.setDescription(rs.getString(index ++));
        		cp.getProduct().addDescription(descObj);
        		cp.setSizeDefinition(new SizeDefinition(rs.getLong(index ++)));
        		cp.getSizeDefinition().setCode(rs.getString(index ++));
        		cp.setFinishingMethod(new FinishingMethod(rs.getLong(index ++)));
        		cp.getFinishingMethod().setCode(rs.getString(index ++));
        		cp.setStartDate(rs.getDate(index ++));
        		cp.setContractProductBilling(new ContractProductBilling(cp.getID()));
        		cp.getContractProductBilling().setBillingMethod(rs.getInt(index ++));
        		contractProducts.add(cp);
        	}
        	
        	return contractProducts;
        } catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        	// On error the handler runs and an empty list is returned, so callers cannot tell a
        	// failure from a contract with no products.
        	return new ArrayList<ContractProduct>();
        } finally {
        	DbUtils.close(rs, stmt);
        }
	}

}

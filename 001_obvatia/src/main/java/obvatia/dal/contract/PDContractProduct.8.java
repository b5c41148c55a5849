package obvatia.dal.contract;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractPriceList;
import obvatia.bl.contract.ContractProduct;
import obvatia.bl.contract.IContractImageCareGroupFields;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOProductAttributeCompliancyStatus;
import obvatia.dto.contract.DTOProductCompliancyStatus;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public final class PDContractProduct extends PersistenceDelegate<ContractProduct> implements IPDContractProduct {

	@Override
	public List<DTOProductCompliancyStatus> getProductImageCareCompliancyStatus(long contractID, long customerID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOProductCompliancyStatus> result = new ArrayList<DTOProductCompliancyStatus>();
		try{
			String sqlStatement = getProductCompliancyStatusSelectFields() +		
							"        PLPC.IMAGECARE PLPC_IC,\n" +
							"        CPIC.IMAGECARE CONTRACT_IC,\n" +
							"        min(case\n" +
							"         when CPIC.IMAGECARE <> PLPC.IMAGECARE then\n" +
							"          0\n" +
							"         when NVL(PRLPC.CUSTOMER_ID, 0) = 0 then\n" +
							"          0\n" +
							"         when exists\n" +
							"          (select 1\n" +
							"                 from CUSTOMERIMAGECAREPRICE CICP\n" +
							"                where CICP.CUSTOMER_ID = ?\n" +
							"                  and CICP.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
							"                  and CICP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID) then\n" +							
							"          0\n" +
							"         else\n" +
							"          1\n" +
							"       end) COMPLIANT\n" +
							"  from CONTRACTPRODUCT          CP,\n" +
							"       CONTRACTPRODUCTPLPC      CPPLPC,\n" +
							"       PRODUCTLISTPERCUSTOMER   PLPC,\n" +
							"       CONTRACTPRODUCTIMAGECARE CPIC,\n" +
							"       CONTRACTPRICELIST        CPL,\n" +
							"       GENERALINSURANCEPRICE    GPL\n" +
							"  left join PRICELISTPERCUSTOMER PRLPC\n" +
							"    on GPL.GENERALPRICELIST_ID = PRLPC.GENERALPRICELIST_ID\n" +
							"   and PRLPC.CUSTOMER_ID = ?\n" +
							" where CP.CONTRACTPRODUCT_ID = CPPLPC.CONTRACTPRODUCT_ID\n" +
							"   and CPPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
							"   and CPPLPC.CONTRACTPRODUCT_ID = CPIC.CONTRACTPRODUCT_ID\n" +
							"   and CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" +
							"   and CPL.PRICETYPE = ?\n" +
							"   and CPL.CONTRACT_ID = ?\n" +
							"   and PLPC.DATEINACTIVE >= ?\n" +
							"   and CP.CONTRACT_ID = ?\n" +
							"   and PLPC.CUSTOMER_ID = ?\n" +
							"  group by CP.CONTRACTPRODUCT_ID,\n" +
							"           CP.PRODUCT_ID,\n" +
							"           CP.SIZEDEFINITION_ID,\n" +
							"           CP.FINISHINGMETHOD_ID,\n" +
							"           PLPC.PRODUCTLISTPERCUSTOMER_ID,\n" +
							"           PLPC.DATEACTIVE,\n" +
							"           PLPC.DATEINACTIVE,\n" +
							"           PLPC.SYSTEMUSER_ID,\n" +
							"           PLPC.TIMESTAMP,\n" +
							"           CP.STARTDATE,\n" +
							"           CP.ENDDATE,\n" +
							"           CP.SYSTEMUSER_ID,\n" +
							"           CP.TIMESTAMP,\n" +
							"           CPIC.IMAGECARE,\n" +
							"           PLPC.IMAGECARE\n";
			// The first three parameters belong to the select list returned by
			// getProductCompliancyStatusSelectFields(), which binds the current language three
			// times; the binding order must follow the placeholder order in the SQL text exactly.
			int index = 1;			
			stmt = con.prepareStatement(sqlStatement);						
			long languageID = getSession().getCurrentLanguage().getID();
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			// The first customer binding feeds the CUSTOMERIMAGECAREPRICE subquery inside the
			// CASE, and the second feeds the left join on PRICELISTPERCUSTOMER, because both
			// appear before the WHERE clause.
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, customerID);
			stmt.setInt(index++, 9);
			stmt.setLong(index++, contractID);
			// Only customer product lines whose DATEINACTIVE is today or later are included, so
			// lines that have already expired never show up.
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));			
			stmt.setLong(index++, contractID);
			stmt.setLong(index, customerID);
			
			rs = stmt.executeQuery();
			while(rs.next()){
				index = 1;
				DTOProductCompliancyStatus dto = new DTOProductCompliancyStatus();
				dto.setContractProductID(rs.getLong(index++));
				dto.setProductID(rs.getLong(index++));
				dto.setSizeID(rs.getLong(index++));
				dto.setFmID(rs.getLong(index++));
				dto.setProductCode(rs.getString(index++));
				dto.setProductDescription(rs.getString(index++));
				dto.setSizeCode(rs.getString(index++));
				dto.setSizeDescription(rs.getString(index++));
				dto.setFmCode(rs.getString(index++));
				dto.setFmDescription(rs.getString(index++));
				dto.setID(rs.getLong(index++));
				dto.setPlpcStartDate(rs.getDate(index++));
				dto.setPlpcEndDate(rs.getDate(index++));
				dto.setPlpcSystemUser(rs.getLong(index++));
				dto.setPlpcTimestamp(rs.getTimestamp(index++));
				dto.setContractProductStartDate(rs.getDate(index++));
				dto.setContractProductEndDate(rs.getDate(index++));
				dto.setSystemUserID(rs.getLong(index++));
				dto.setTimestamp(rs.getTimestamp(index++));
				// Columns 20 to 22 are the PLPC image care code, the contract image care code and
				// the aggregated COMPLIANT flag; their order is fixed by the select list followed
				// by the three appended expressions.
				int plpcValue = rs.getInt(index++);
				int contractValue = rs.getInt(index++);; 
				// COMPLIANT is MIN over the CASE, so a single 0 in the group makes the whole row
				// non-compliant, and only a group that is 1 everywhere counts as compliant.
				boolean isCompliant = rs.getInt(index++) == 1;					
				StringBuilder nonCompliantAttributes = processProductImageCareCompliancyStatus(dto, plpcValue, contractValue, isCompliant);					
				// Each attribute is appended with a leading comma, so for example ",A,B" becomes
				// "A,B"; an empty builder is stored as an empty string.
				dto.setNonCompliantAttributes(nonCompliantAttributes.length() > 1? nonCompliantAttributes.substring(1) : nonCompliantAttributes.toString()); // discard the leading comma
				result.add(dto);
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		} finally{			
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Decodes both packed image care values into per-field Y/N strings, records every field on the
	 * DTO, and returns a comma-prefixed list of the labels whose values differ.
	 */
	private StringBuilder processProductImageCareCompliancyStatus(DTOProductCompliancyStatus dto, int plpcValue, int contractValue, boolean isCompliant) {
		Map<IContractImageCareGroupFields.FIELDS, String> plpcComponentValues = IContractImageCareGroupFields.getComponentValues(plpcValue);
		Map<IContractImageCareGroupFields.FIELDS, String> contractComponentValues = IContractImageCareGroupFields.getComponentValues(contractValue);		
		StringBuilder nonCompliantAttributes = new StringBuilder("");			
		for (IContractImageCareGroupFields.FIELDS component : IContractImageCareGroupFields.FIELDS.values()) {
			String attributeName = component.getName();
			String attributeDescription = IContractImageCareGroupFields.getFieldLabel(component.getName());
			DTOProductAttributeCompliancyStatus componentCompliancyStatus = new DTOProductAttributeCompliancyStatus();
			componentCompliancyStatus.setAttribute(attributeName);
			componentCompliancyStatus.setAttributeDescription(attributeDescription);
			componentCompliancyStatus.setPlpcValue(plpcComponentValues.get(component));
			componentCompliancyStatus.setContractValue(contractComponentValues.get(component));
			dto.getAttributes().add(componentCompliancyStatus);
			// Only a Y versus N conflict counts, so a field that is missing or has any other value
			// on either side is never listed as non-compliant.
			if((("Y".equals(componentCompliancyStatus.getPlpcValue()) && "N".equals(componentCompliancyStatus.getContractValue())) ||
					("N".equals(componentCompliancyStatus.getPlpcValue()) && "Y".equals(componentCompliancyStatus.getContractValue())))){
				nonCompliantAttributes.append("," + attributeDescription);
			}
		}
		// The flag is only ever lowered here, never raised, so a DTO already marked non-compliant
		// stays that way.
		if(!isCompliant && dto.isCompliant())
			dto.setCompliant(false); 
		return nonCompliantAttributes;
	}

	@Override
	public long getContractProductForPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long contractProductID = -1;
		try{

			// The second column ranks an exact size match as 1 and a '*' size entry as 2, so after
			// the ascending sort the first row is preferred and only that row is read.
			String sqlStatement = " select CP.CONTRACTPRODUCT_ID, 1\n" +
							"  from CONTRACT C, CONTRACTPRODUCT CP, CONTRACTCUSTOMER CC\n" +
							" where CC.CONTRACT_ID = C.CONTRACT_ID\n" +
							"   and C.CONTRACT_ID = CP.CONTRACT_ID\n" +
							"   and CC.CUSTOMER_LINK_ID = ?\n" +
							"   and CP.PRODUCT_ID = ?\n" +
							"   and CP.SIZEDEFINITION_ID = ?\n" +
							"   and CP.FINISHINGMETHOD_ID = ?\n" +
							"   and CP.RELEASED = ?\n" +
							"union all\n" +
							"select CP.CONTRACTPRODUCT_ID, 2\n" +
							"  from CONTRACT C, CONTRACTPRODUCT CP, CONTRACTCUSTOMER CC,  SIZEDEFINITION SD\n" +
							" where CC.CONTRACT_ID = C.CONTRACT_ID\n" +
							"   and C.CONTRACT_ID = CP.CONTRACT_ID\n" +
							"   and CP.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n" +
							"   and CC.CUSTOMER_LINK_ID = ?\n" +
							"   and CP.PRODUCT_ID = ?\n" +
							"   and SD.CODE = '*'\n" +
							"   and CP.FINISHINGMETHOD_ID = ?\n" +
							"   and CP.RELEASED = ?\n"+
							" order by 2 asc\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, finishingMethodID);
			// Both branches of the union bind RELEASED separately, so the placeholder count and
			// order must match the two halves.
			stmt.setString(index++, "Y");
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setString(index, "Y");
			rs = stmt.executeQuery();
			if (rs.next())
				contractProductID = rs.getLong(1);
			
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{	
			DbUtils.close(rs, stmt);
		}

		return contractProductID;
	}
	@Override
	public ContractPriceList getContractPriceListForContractAndPriceType(ContractProduct contractProduct, Date startDate, long priceType) throws ServerArchipelException {		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			String sqlStatement = 	" select CPL.CONTRACTPRICELIST_ID " +
						" from GENERALSALESPRICE GSP, CONTRACTPRICELIST CPL " + 
						" where CPL.CONTRACT_ID = ? " +
						" and CPL.PRICETYPE = ? " +
						" and CPL.GENERALPRICELIST_ID = GSP.GENERALPRICELIST_ID " +
						" and GSP.PRODUCT_ID = ? " +
						" and GSP.SIZEDEFINITION_ID = ? " +
						" and GSP.STARTDATE <= ? " +
						" and not exists " +
						" (select 1 " +
						" from PRICELISTPERCUSTOMER PLPC " +
						" where PLPC.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID) ";
			stmt = con.prepareStatement(sqlStatement);			
			int index = 1;
			stmt.setLong(index++, contractProduct.getContract().getID());
			stmt.setLong(index++, priceType);
			stmt.setLong(index++, contractProduct.getProduct().getID());
			stmt.setLong(index++, contractProduct.getSizeDefinition().getID());
			stmt.setDate(index++, startDate);
			rs = stmt.executeQuery();			
			if(!rs.next())
				return null;
			ContractPriceList contractPriceList = new ContractPriceList(rs.getLong(1));
			genericLoadInfo(contractPriceList);
			return contractPriceList;
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		}finally{
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public GeneralSalesPrice getGeneralSalesPriceForContractProduct(ContractProduct contractProduct, Date startDate) throws ServerArchipelException {		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			String sqlStatement = " select GSP.GENERALSALESPRICE_ID " +
					" from GENERALSALESPRICE GSP, CONTRACTPRICELIST CPL " + 
					" where CPL.CONTRACT_ID = ? " +
					" and CPL.PRICETYPE = ? " +
					" and CPL.GENERALPRICELIST_ID = GSP.GENERALPRICELIST_ID " +
					" and GSP.PRODUCT_ID = ? " +
					" and GSP.SIZEDEFINITION_ID = ? " +
					" and GSP.STARTDATE <= ? " +
					" and (GSP.SIZEBILLINGGROUP_ID is null or " + 
					"     GSP.SIZEBILLINGGROUP_ID = " +
					"     (select SBG.SIZEBILLINGGROUP_ID " +
					"        from PRODUCTSIZE PS, SIZEBILLINGGROUP SBG " + 
					"       where PS.PRODUCT_ID = GSP.PRODUCT_ID " + 
					"        and PS.SIZEDEFINITION_ID = GSP.SIZEDEFINITION_ID " +
					"        and PS.SIZEBILLINGGROUP_ID = SBG.SIZEBILLINGGROUP_ID " + 
					"        and SBG.STANDARD = ?))";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, contractProduct.getContract().getID());
			// The price type is fixed at 4 here, whereas
			// getContractPriceListForContractAndPriceType takes its price type from the caller.
			stmt.setLong(index++, 4L);
			stmt.setLong(index++, contractProduct.getProduct().getID());
			stmt.setLong(index++, contractProduct.getSizeDefinition().getID());
			stmt.setDate(index++, startDate);	
			stmt.setString(index++, "Y");
			rs = stmt.executeQuery();			
			if(!rs.next())
				return null;
			GeneralSalesPrice generalSalesPrice = new GeneralSalesPrice(rs.getLong(1));
			genericLoadInfo(generalSalesPrice);
			return generalSalesPrice;
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return null;			
		} finally{
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void updateRelease(long contractproductID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			sqlStatement = " update CONTRACTPRODUCT CPR " +
					"   set CPR.RELEASED = ? , " +
			        "CPR.SYSTEMUSER_ID = ?, " +
					"CPR.TIMESTAMP = ? " +
					" where CPR.CONTRACTPRODUCT_ID = ? ";

			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(index++, "Y");
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++,contractproductID);
			stmt.executeUpdate();
						
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(stmt);
		}
	}

	@Override
	public boolean isProductNotDefinedForAllCustomers(ContractProduct contractProduct) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		Date currentDate = Date.valueOf(LocalDate.now());
		try{
	
			String sqlStatement = " select 1  " +
							"from CONTRACTCUSTOMER CC " +
							"where CC.CONTRACT_ID = ?   " +
							"and CC.STARTDATE <= ? "+ 
							"and CC.ENDDATE > ?    "+  
							"and not exists (              " +
							"select 1               " +
							"from CONTRACTPRODUCTPLPC CPLPC              " +
							"where CPLPC.CONTRACTPRODUCT_ID = ?                " +
							"and CPLPC.PRODUCTLISTPERCUSTOMER_ID = any (                       " +
							"select PLPC.PRODUCTLISTPERCUSTOMER_ID                        " +
							"from PRODUCTLISTPERCUSTOMER PLPC                       " +
							"where PLPC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID                         " +
							"and PLPC.PRODUCT_ID = ?                         " +
							"and PLPC.SIZEDEFINITION_ID = ?                         " +
							"and PLPC.FINISHINGMETHOD_ID = ?))" +
							"and rownum = 1";
			int idx = 1;		
			stmt = con.prepareStatement(sqlStatement);			
			stmt.setLong(idx++, contractProduct.getContract().getID());
			stmt.setDate(idx++, currentDate);	
			stmt.setDate(idx++, currentDate);
			stmt.setLong(idx++, contractProduct.getID());
			stmt.setLong(idx++, contractProduct.getProduct().getID());
			stmt.setLong(idx++, contractProduct.getSizeDefinition().getID());
			stmt.setLong(idx++, contractProduct.getFinishingMethod().getID());
			rs = stmt.executeQuery();
			result = rs.next();			
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);			
		}finally{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public ContractProduct getActiveContractForPLPC(long productListPerCustomerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ContractProduct contractProduct = null;
		try{
			String sqlStatement = "select CP.CONTRACTPRODUCT_ID, C.CONTRACT_ID, C.CODE, C.DESCRIPTION\n" +
					"  from CONTRACT               C,\n" +
					"       CONTRACTCUSTOMER       CC,\n" +
					"       PRODUCTLISTPERCUSTOMER PLPC,\n" +
					"       CONTRACTPRODUCT        CP,\n" +
					"       CONTRACTPRODUCTPLPC    CPL\n" +
					" where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\n" +
					"   and CC.STARTDATE <= (select GREATEST(?, C2.DATEACTIVE)\n" +
					"          from CUSTOMER C2\n" +
					"         where C2.CUSTOMER_ID = PLPC.CUSTOMER_ID)\n" +
					"   and CC.ENDDATE > ?\n" +
					"   and CC.CONTRACT_ID = C.CONTRACT_ID\n" +
					"   and CP.CONTRACTPRODUCT_ID = CPL.CONTRACTPRODUCT_ID\n" +
					"   and CP.CONTRACT_ID = C.CONTRACT_ID\n" +
					"   and CPL.PRODUCTLISTPERCUSTOMER_ID = ?\n" +
					"   and PLPC.PRODUCTLISTPERCUSTOMER_ID = ?\n";	
			stmt = con.prepareStatement(sqlStatement);  	
			int index = 1;
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setLong(index++, productListPerCustomerID);
			stmt.setLong(index++, productListPerCustomerID);
			rs = stmt.executeQuery();
			if(rs.next()){
				index = 1;
				contractProduct = new ContractProduct(rs.getLong(index++));
				contractProduct.setContract(new Contract(rs.getLong(index++)));
				contractProduct.getContract().setCode(rs.getString(index++));
				contractProduct.getContract().setDescription(rs.getString(index));
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return contractProduct;
		}finally {
			DbUtils.close(rs, stmt);
		}
		return contractProduct;
	}

	@Override
	public long getContractProductForContractAndPLPC(long contractID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long contractProductID = -1;
		try{
			String sqlStatement = " select CP.CONTRACTPRODUCT_ID, 1\n" +
					"  from CONTRACTPRODUCT CP\n" +
					" where CP.CONTRACT_ID = ?\n" +
					"   and CP.PRODUCT_ID = ?\n" +
					"   and CP.SIZEDEFINITION_ID = ?\n" +
					"   and CP.FINISHINGMETHOD_ID = ?\n" +
					"union all\n" +
					"select CP.CONTRACTPRODUCT_ID, 2\n" +
					"  from CONTRACTPRODUCT CP, SIZEDEFINITION SD\n" +
					" where CP.CONTRACT_ID = ?\n" +
					"   and CP.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n" +
					"   and CP.PRODUCT_ID = ?\n" +
					"   and SD.CODE = ?\n" +
					"   and CP.FINISHINGMETHOD_ID = ?\n" +
					" order by 2 asc\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, productID);
			stmt.setString(index++, "*"); // All sizes.
			stmt.setLong(index++, finishingMethodID);
			rs = stmt.executeQuery();
			if (rs.next())
				contractProductID = rs.getLong(1);
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return contractProductID;
		}finally{
			DbUtils.close(rs, stmt);
		}
		return contractProductID;
	}
	
}

package obvatia.dal.product;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.product.EmblemProduct;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductDetailMicross;
import obvatia.bl.product.ProductUniqueItemService;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dto.product.DTOProductSearchCriteria;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct
{
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	@Override
	public ArrayList getProductListPerCustomer(long customerID, long businessUnitID, boolean onlyActive,boolean checkInvoiceBu ,ArrayList allowedMerchandizeTypes)
	throws ServerArchipelException
	{
		return getProductListPerCustomer(customerID, businessUnitID, Boolean.valueOf(onlyActive),
										 allowedMerchandizeTypes, null, checkInvoiceBu);
	}
	
	@Override
	public ArrayList getProductListPerCustomer(long customerID, long businessUnitID,
											   Boolean onlyActive, ArrayList allowedMerchandizeTypes, boolean activeProducts)
	throws ServerArchipelException
	{
		// Uses a -1 invoice business unit and disables internal-calculation filtering, the invoice
		// BU check and the clean-count check.
		return getProductListPerCustomer(customerID, businessUnitID,
						 /* not used for internal calculation */-1,
						 onlyActive, allowedMerchandizeTypes, null, null, null, /*filterProductsForInternalCalculation*/false,
						 /*checkInvoiceBu*/false, /*checkCleanCount:*/ false,/*deliveryDate:*/ null);
	}
	
	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList getProductListPerCustomer(long customerID, long businessUnitID,
											   Boolean onlyActive, ArrayList allowedMerchandizeTypes, boolean activeProducts, boolean isCalledFromORS, long processingBuID, long internalBuID)
		throws ServerArchipelException
	{
		// Adds the order-request-service flag and internal business unit. processingBuID is not
		// passed on.
		return getProductListPerCustomer(customerID, businessUnitID, /* not used */-1, onlyActive,
			allowedMerchandizeTypes, null, null, Boolean.valueOf(activeProducts), /*filterProductsForInternalCalculation*/false,
			/*checkInvoiceBu*/false, isCalledFromORS, internalBuID, /*checkCleanCount*/false, /*deliveryDate*/null, true, false);
	}

	@Override
	public ArrayList getProductListPerCustomer(long customerID, long businessUnitID, Boolean onlyActive,
											   ArrayList allowedMerchandizeTypes, ArrayList allowedBillingMethods, boolean checkInvoiceBu)
	throws ServerArchipelException
	{
		return getProductListPerCustomer(customerID, businessUnitID,
						 /* not used for internal calculation */-1,
						 onlyActive, allowedMerchandizeTypes, allowedBillingMethods,
										 null, null,/*filterProductsForInternalCalculation*/false,  checkInvoiceBu, false, null);
	}
	
	
	@Override
	public ArrayList getProductListPerCustomer(long customerID, long businessUnitID, Boolean onlyActive,
											   ArrayList allowedMerchandizeTypes, ArrayList allowedBillingMethods,
											   String uniquePoolProducts)
	throws ServerArchipelException
	{
		return getProductListPerCustomer(customerID, businessUnitID,
										 /* not used for internal calculation */-1,
										 onlyActive, allowedMerchandizeTypes, allowedBillingMethods, null, null,
										 /*filterProductsForInternalCalculation*/false, false,false, null);
	}
	
	
	
	/**
	 * Defaults isCalledFromORS to false, the internal business unit to -1, the unique-item-service
	 * flag to true and the non-PLPC flag to false.
	 */
	protected ArrayList getProductListPerCustomer(long customerID, long businessUnitID,
														long invoiceBusinessUnitID, Boolean onlyActive,
														ArrayList allowedMerchandizeTypes, ArrayList allowedBillingMethods,
														String uniquePoolProducts, Boolean onlyActiveProducts,
														boolean filterInternalProcessingCurrentBU, boolean checkInvoiceBu,
														boolean checkCleanCount, Date deliveryDate)
														
	throws ServerArchipelException{	return getProductListPerCustomer(customerID, businessUnitID, invoiceBusinessUnitID, onlyActive, allowedMerchandizeTypes, allowedBillingMethods, uniquePoolProducts, onlyActiveProducts, filterInternalProcessingCurrentBU, checkInvoiceBu, false, -1, checkCleanCount, deliveryDate, true, false);};
	
	@Override
	@SuppressWarnings("unchecked")
	public ArrayList getProductListPerCustomer(DTOProductSearchCriteria dtoProductSearchCriteria)
	throws ServerArchipelException {
		// Maps the search criteria onto the full overload. The invoice and internal business units
		// stay -1 because internal calculation is not requested.
		return getProductListPerCustomer(dtoProductSearchCriteria.getCustomerID(),
				dtoProductSearchCriteria.getBusinessUnitID(),
				/* not used for internal calculation */-1,
				Boolean.valueOf(dtoProductSearchCriteria.isOnlyActive()),
				dtoProductSearchCriteria.getAllowedTypesOfMerchandise(), 
				null, null, null, false, 
				dtoProductSearchCriteria.isCheckInvoiceBU(), /*isCalledFromORS*/false,
				/* not used in case is not called from order request service */-1, /*checkCleanCount*/false, null, 
				dtoProductSearchCriteria.isAllowedProdUniqueItemService(), dtoProductSearchCriteria.isOnlyNonPlpcBM6());
	}
	
	/**
	 * Returns active products on the customer's product list that are valid on the delivery date.
	 * sc may be null, in which case no optional filters apply.
	 */
	@Override
	public List<Product> getActivePLPCProducts(long customerID, List<Integer> allowedMerchandiseTypes, Date deliveryDate,SelectionCriteria sc)
	throws ServerArchipelException
	{
		// Uses the transaction's shared connection, so only the result set and statement are
		// closed here.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Product> productList = null;
		boolean filterForInternalCalc = false;
		long processingBuID = -1;
		long internalBuID = -1;
		long invoiceBuID = -1; 
		boolean checkInvoiceBu = false;
		boolean checkCleanCount = false;
		boolean hasMicross = systemSettingsAndModulesMgr.hasModule(ABSModules.MICROSS);
		long languageID = getSession().getCurrentLanguage().getID();
		boolean hasUniqueItemServiceModule = systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);
		String checkForUniquelyCoded = "";
		
		try
		{
			if (sc != null)
			{
				// Only the presence of filterForInternalCalc matters, not its value. The
				// business-unit conditions are read only when it is present.
				filterForInternalCalc = sc.getConditionForField("filterForInternalCalc") != null;
				if(filterForInternalCalc)
				{
					if (sc.getConditionForField("processingBusinessUnitID") != null)
						processingBuID = (Long)sc.getConditionForField("processingBusinessUnitID").value;
					if (sc.getConditionForField("internalBusinessUnitID") != null)
						internalBuID = (Long)sc.getConditionForField("internalBusinessUnitID").value; 
					checkInvoiceBu = sc.getConditionForField("checkInvoiceBU") != null;
					if(sc.getConditionForField("invoiceBusinessUnitID") != null)
						invoiceBuID = (Long)sc.getConditionForField("invoiceBusinessUnitID").value;
				}
				// Presence alone enables the CLEANCOUNT restriction, which is later bound to "Y".
				checkCleanCount = sc.getConditionForField("checkCleanCount") != null;
				// A missing codeUniquely condition leaves checkForUniquelyCoded empty, so no
				// CODEUNIQUELY restriction or parameter is added. A present condition must hold a
				// Boolean.
				if(sc.getConditionForField("codeUniquely") != null)
				{
					if(((Boolean)sc.getConditionForField("codeUniquely").value).booleanValue() == true)
						checkForUniquelyCoded = "Y";
					else
						checkForUniquelyCoded = "N";
				}
				
								
			}
			
			// merchandise type 4 is the emblem type, which needs the EMBLEMPRODUCT columns
			String sqlStatement =
			   "select\r\n"
			 + getTableFields("P")
			 + ",\r\n"
			 + ((allowedMerchandiseTypes != null && allowedMerchandiseTypes.contains(Integer.valueOf(4)))
			 ? 
			   "			EP.PRODUCT_ID,\r\n" +
				"			EP.EMBLEMTYPE,\r\n" +
        "       EP.EMBLEMFONT_ID,\r\n" +
        "       EP.TEXTCOLOR_ID,\r\n" +
        "       EP.BORDERCOLOR_ID,\r\n" +
        "       EP.SYSTEMUSER_ID,\r\n" +
        "       EP.TIMESTAMP,\r\n"
			 : "")
       + (hasMicross?
        	   "			PDM.PRODUCT_ID,\r\n" + 
               "       PDM.STORAGELINE,\r\n" +
               "       PDM.OVERFLOWLINE,\r\n" +
               "       PDM.OVERFLOWLINE2,\r\n" +
               "       PDM.CLEANLINE,\r\n" +
               "       PDM.AMBERWEIGHT,\r\n" +
               "       PDM.REDWEIGHT,\r\n" +
               "       PDM.OVERWEIGHT,\r\n" +
               "       PDM.DRYPROGRAM,\r\n" +
               "       PDM.SYSTEMUSER_ID,\r\n" +
               "       PDM.TIMESTAMP,\r\n"
        	   : ""
        	)
        	 + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + ",\r\n"
        	 + getCFsLongDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + "\r\n"
        	 + (hasUniqueItemServiceModule? ", PUIS.TYPE" : "") + "\r\n"
        	 + "from PRODUCT P\r\n" + (hasUniqueItemServiceModule ? " left outer join PRODUCTUNIQUEITEMSERVICE PUIS on P.PRODUCT_ID = PUIS.PRODUCT_ID " : "") +
        	 "\r\n"
       + ((allowedMerchandiseTypes != null && allowedMerchandiseTypes.contains(Integer.valueOf(4)))
			 ?
        "  left outer join EMBLEMPRODUCT EP\r\n" +
        "    on EP.PRODUCT_ID = P.PRODUCT_ID\r\n"
			 : "")
       + (hasMicross ?
        "  left outer join PRODUCTDETAILMICROSS PDM\r\n" +
        "    on PDM.PRODUCT_ID = P.PRODUCT_ID\r\n"
       	 : "") +
        " where P.PRODUCT_ID in\r\n" +
        "       (select PLPC.PRODUCT_ID from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT \r\n"+
 			   " \t\t\t\twhere PLPC.CUSTOMER_ID = ?\r\n"+
			   " \t\t\t\tand PRODUCT.PRODUCT_ID = PLPC.PRODUCT_ID \r\n"+	   
			   (!checkForUniquelyCoded.isEmpty()  ? " and PLPC.CODEUNIQUELY = ? " : "") + (checkCleanCount ? " and PLPC.CLEANCOUNT = ? " : "");
			// One placeholder is generated per allowed merchandise type. The loop near the bind
			// stage must set exactly that many values.
			if(allowedMerchandiseTypes != null && !allowedMerchandiseTypes.isEmpty())			
			{
			sqlStatement += " AND " + prepareConditionsForSqlInSplitted("PRODUCT.TYPEOFMERCHANDISE", allowedMerchandiseTypes.size());	
			}
			sqlStatement += " and PRODUCT.ACTIVE = 'Y'";							
		 	// Keeps only products whose product group, or whose parent product's group, belongs to
		 	// an activity of this customer in the requested business units.
		 	if(filterForInternalCalc)
		 	{
		 		sqlStatement += "and exists\r\n" +
		 		 " (select 1\r\n" +
		 		 "          from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG\r\n" +
		 		 "         where CA.CUSTOMER_ID = PLPC.CUSTOMER_ID\r\n";
		 		sqlStatement += "and ( ";			
		 		// A processing unit of -1 means none was given. The filter then accepts the
		 		// business unit from the first placeholder or the allowed internal-calculation
		 		// condition; otherwise both must match.
		 		if(processingBuID == -1 )
						sqlStatement += " CA.PROCESSBUSINESSUNIT_ID = ? or "+ PDCustomerActivities.getInternalCalcFilterForAllowedSql();
				else
		 			sqlStatement +=	" CA.PROCESSBUSINESSUNIT_ID = ?\r\n" +
		 							(checkInvoiceBu && invoiceBuID > 0 ?"and CA.INVOICEBUSINESSUNIT_ID = ?\r\n" : "" ) +
		 					" and " +  PDCustomerActivities.getInternalCalcFilterForAllowedSql();
		 		sqlStatement += ") ";
		 		sqlStatement +=
		 		 "           and CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n" +
						 "           and PG.PRODUCTGROUP_ID in\r\n" +
						 "               (select PRODUCTGROUP_ID\r\n" +
						 "                  from PRODUCT\r\n" +
						 "                 where PRODUCT_ID = PLPC.PRODUCT_ID\r\n" +
						 "                union all\r\n" +
						 "                select PROD.PRODUCTGROUP_ID\r\n" +
						 "                  from PRODUCT PROD, PRODUCT MODEL\r\n" +
						 "                 where PROD.PRODUCT_ID = MODEL.PARENTPRODUCT_ID\r\n" +
						 "                   and MODEL.PRODUCT_ID = PLPC.PRODUCT_ID))";
		 	}
		 	// This closing parenthesis ends the PLPC sub-select opened after "P.PRODUCT_ID in".
		 	sqlStatement += " and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE\r\n)";
			
			stmt = con.prepareStatement(sqlStatement);
			// Parameters are bound in the same order their placeholders appear in the SQL:
			// customer, CODEUNIQUELY, CLEANCOUNT, merchandise types, business-unit filter, then
			// the delivery date.
			int idx = 1;
			stmt.setLong (idx++, customerID);
			if (!checkForUniquelyCoded.isEmpty())
			{
				stmt.setString(idx++, checkForUniquelyCoded);
			}
			
			if(checkCleanCount)
				stmt.setString(idx++, "Y");
			
			if (allowedMerchandiseTypes != null )
			{
				for(int i = 0; i < allowedMerchandiseTypes.size(); i++)
				{
					stmt.setInt(idx++, (Integer)allowedMerchandiseTypes.get(i));
				}
			}
			if(filterForInternalCalc)
			{
				// Without a processing business unit, the first CA.PROCESSBUSINESSUNIT_ID
				// placeholder takes the internal business unit instead.
				if(processingBuID != -1)
				{
					stmt.setLong (idx++, processingBuID); 
				}else
				{ 
					stmt.setLong (idx++, internalBuID); 		
				}
				// the invoice business unit placeholder only exists when a processing business unit is given
				if (processingBuID != -1 && checkInvoiceBu && invoiceBuID > 0)
				{
					stmt.setLong(idx++, invoiceBuID);
				}
				
				// After the processing unit and optional invoice unit, two more placeholders in
				// the filter each receive internalBuID.
				stmt.setLong(idx++, internalBuID);
				stmt.setLong(idx++, internalBuID);
			}
			
			// With no delivery date, the PLPC DATEACTIVE/DATEINACTIVE window is checked against
			// today's date.
			if(deliveryDate != null)
			{
				stmt.setDate(idx++, deliveryDate);
			}else
			{
				LocalDate date = LocalDate.now();
				stmt.setDate(idx++, Date.valueOf(date));
			}

				
			rs = stmt.executeQuery();
			
			productList = new ArrayList<Product>();
			while (rs.next()) {
				idx = 1;
				Product product = new Product(rs.getLong(idx++));
				
				idx = readDataIntoObject(rs, product, idx);
				// The emblem columns are selected only when type 4 is allowed, so the read cursor
				// must advance past them on every row, whether or not that row is an emblem
				// product.
				if (allowedMerchandiseTypes != null && allowedMerchandiseTypes.contains(4))
				{
					if(product.getTypeOfMerchandise() == 4)
					{
						product.setEmblemProduct(new EmblemProduct(rs.getLong(idx++)));
						idx = readDataIntoObjectEmblem(rs, product.getEmblemProduct(), idx);
					}
					else
						// skip the seven emblem columns
						idx += 7;
				}
			
				// The Micross detail begins with its own PRODUCT_ID column, which becomes the
				// detail's ID before the remaining Micross columns are read.
				if (hasMicross)
				{
					product.setProductDetailMicross(new ProductDetailMicross(rs.getLong(idx++)));
					idx = readDataIntoObjectMicross(rs, product.getProductDetailMicross(), idx);
				}
				
				// The short and long descriptions come from the two sub-selects and always follow
				// the optional emblem and Micross blocks.
				product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
				product.addLongDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
				
				// The product group's legacy code carries the business-unit IDs joined by '*'. For
				// example, processing 12, internal 7 and no invoice unit give "12*7*-1".
				if(filterForInternalCalc)
				{
					String buIDs = processingBuID + "*" + internalBuID + "*" + invoiceBuID;
					product.getProductGroup().setLegacyProductGroupCode(buIDs);
				}
				
				// TYPE is the last selected column, so idx is read without being advanced.
				if (hasUniqueItemServiceModule) {
					product.setUniqueItemService(new ProductUniqueItemService(product.getID()));
					product.getUniqueItemService().setType(rs.getInt(idx));
				}
				productList.add(product);
			}

		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return productList;
		}
		finally {
			DbUtils.close(rs, stmt);
		}

		return productList;

	}

}

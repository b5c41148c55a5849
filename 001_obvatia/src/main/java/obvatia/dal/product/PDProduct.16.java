package obvatia.dal.product;
import obvatia.bl.DescriptionObject;
import obvatia.bl.garment.Image;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeType;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements
		IPDProduct {

	
	private final DescriptionObjectPDHelper pdDescriptionObject;

	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	

	@Override
	public ArrayList getMerchandiseGarmentsPerCustomer(long customerID,
			int billingMethod, boolean excludeConvertedPlpc) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;

		try {
			sqlStatement = "select distinct PRODUCT.PRODUCT_ID "
					+ "from PRODUCTLISTPERCUSTOMER, PRODUCT "
					+ "where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and PRODUCT.MODEL = 'Y' and PRODUCT.TYPEOFMERCHANDISE = 2 and PRODUCT.PRODUCT_ID != PRODUCT.PARENTPRODUCT_ID  and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE ";
			// A billing method of zero or less means no filter; the same test decides both the
			// clause and its binding below.
			if (billingMethod > 0) {
				sqlStatement += " AND PRODUCTLISTPERCUSTOMER.BILLINGMETHOD = ? ";
			}
			if (excludeConvertedPlpc){
				sqlStatement += " AND NOT EXISTS (SELECT 1 FROM productconversionline pcl, productconversion pc \n"
						+ "                 WHERE pc.productconversion_id = pcl.productconversion_id \n"
						+ "                       AND pcl.sourceplpc_id = PRODUCTLISTPERCUSTOMER.productlistpercustomer_id \n"
						+ "                       AND pc.status = ? AND pc.startdate <= ?) ";
			}
			// The first branch returns model children (PRODUCT_ID differs from PARENTPRODUCT_ID);
			// this branch returns standalone parents, so a product appears through only one of the
			// two branches for a given row.
			sqlStatement += " union all "
					+ " select distinct PRODUCT.PRODUCT_ID "
					+ " from PRODUCTLISTPERCUSTOMER, PRODUCT "
					+ " where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and   PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and  PRODUCT.MODEL != 'Y' and PRODUCT.TYPEOFMERCHANDISE = 2 and  PRODUCT.PRODUCT_ID = PRODUCT.PARENTPRODUCT_ID  and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE  ";
			if (billingMethod > 0) {
				sqlStatement += " AND PRODUCTLISTPERCUSTOMER.BILLINGMETHOD = ? ";
			}
			// A parent is skipped when an active model child of it is listed for the same
			// customer, so the child is returned instead of its parent.
			sqlStatement += " and not exists (SELECT B.PRODUCT_ID "
					+ "from PRODUCTLISTPERCUSTOMER A, PRODUCT B where A.CUSTOMER_ID = ? and A.PRODUCT_ID = B.PRODUCT_ID and B.MODEL = 'Y' and B.TYPEOFMERCHANDISE = 2 and B.PARENTPRODUCT_ID = PRODUCT.PRODUCT_ID  and ? between A.DATEACTIVE and A.DATEINACTIVE  ";
			
			if (billingMethod > 0) {
				sqlStatement += " AND A.BILLINGMETHOD = ? ";
			}
			sqlStatement +=   ")";
			
			if (excludeConvertedPlpc){
				sqlStatement += " AND NOT EXISTS (SELECT 1 FROM productconversionline pcl, productconversion pc \n"
						+ "                 WHERE pc.productconversion_id = pcl.productconversion_id \n"
						+ "                       AND pcl.sourceplpc_id = PRODUCTLISTPERCUSTOMER.productlistpercustomer_id \n"
						+ "                       AND pc.status = ? AND pc.startdate <= ?) ";
			}
				

			// Placeholders are bound strictly in text order, so the optional billing-method and
			// conversion clauses must be appended and bound in the same sequence; adding a clause
			// in one place and not the other shifts every later parameter.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			Date sysDate = new Date(System.currentTimeMillis());
			stmt.setLong(index++, customerID); 
			stmt.setDate(index++, sysDate); 
			if (billingMethod > 0) {
				stmt.setInt(index++, billingMethod);
			}
			// The conversion check follows the billing method because its clause is appended after
			// it in the first branch; the status is always bound as 1 and the start date as today.
			if (excludeConvertedPlpc){
				stmt.setInt(index++, 1);
				stmt.setDate(index++, sysDate); 
			}
			stmt.setLong(index++, customerID); 
			stmt.setDate(index++, sysDate); 
			if (billingMethod > 0) {
				stmt.setInt(index++, billingMethod);
			}
			// The third customer/date pair belongs to the NOT EXISTS subquery that hides a
			// non-model parent when the customer already has an active model child of it.
			stmt.setLong(index++,customerID); 
			stmt.setDate(index++, sysDate); 
			
			if (billingMethod > 0) {
				stmt.setInt(index++, billingMethod);
			}
			// In the second branch the conversion clause sits after the closing parenthesis of the
			// subquery, so its two values are bound last, after the subquery's billing method.
			if (excludeConvertedPlpc){
				stmt.setInt(index++, 1);
				stmt.setDate(index++, sysDate); 
			}
			
			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint for the list; results are added one by one.
			resultArrayList = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				Product product = new Product(rs.getLong(1));
				// Each product is fully loaded here with one extra round of lookups per row, so
				// large lists cost several queries per product.
				loadInfo(product);
				loadProductDefined(product, customerID);
				product.setAllModificationGroups(loadAllModificationGroups(product.getID()));
				resultArrayList.add(product);
			}
			return resultArrayList;
		} catch (Exception e) {
			// Any failure is passed to the handler and the caller receives null instead of a list.
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public ArrayList getMerchandiseGarmentsPerCustomerMinimalInfo(
			long customerID) throws ServerArchipelException {
		// Converted product lines are included by default.
		return getMerchandiseGarmentsPerCustomerMinimalInfo(customerID, false);
	}

	
	@Override
	public ArrayList getMerchandiseGarmentsPerCustomerMinimalInfo(
			long customerID, boolean excludeConvertedPlpc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			// Unlike the full variant this one has no billing-method filter and keeps lines whose
			// inactive date is still in the future, so lines not yet active are also returned.
			sqlStatement = "select distinct PRODUCT.PRODUCT_ID, PRODUCT.CODE, "
					+ getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID",
							"PRODUCT")
					+ ", PRODUCT.SIZETYPE_ID from PRODUCTLISTPERCUSTOMER, PRODUCT  where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and PRODUCT.MODEL = 'Y' and PRODUCT.TYPEOFMERCHANDISE = 2 and PRODUCT.PRODUCT_ID != PRODUCT.PARENTPRODUCT_ID  and ? < PRODUCTLISTPERCUSTOMER.DATEINACTIVE ";
			if (excludeConvertedPlpc){
				sqlStatement += " AND NOT EXISTS (SELECT 1 FROM productconversionline pcl, productconversion pc \n"
						+ "                 WHERE pc.productconversion_id = pcl.productconversion_id \n"
						+ "                       AND pcl.sourceplpc_id = PRODUCTLISTPERCUSTOMER.productlistpercustomer_id \n"
						+ "                       AND pc.status = ? AND pc.startdate <= ?) ";
			}
					
			sqlStatement += " union all "
					+ " select distinct PRODUCT.PRODUCT_ID, PRODUCT.CODE, "
					+ getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID",
							"PRODUCT")
					+ ", PRODUCT.SIZETYPE_ID"
					+ " from PRODUCTLISTPERCUSTOMER, PRODUCT "
					+ " where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and   PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and  PRODUCT.MODEL != 'Y' and PRODUCT.TYPEOFMERCHANDISE = 2 and  PRODUCT.PRODUCT_ID = PRODUCT.PARENTPRODUCT_ID  and ? < PRODUCTLISTPERCUSTOMER.DATEINACTIVE  ";
			if (excludeConvertedPlpc){
				sqlStatement += " AND NOT EXISTS (SELECT 1 FROM productconversionline pcl, productconversion pc \n"
						+ "                 WHERE pc.productconversion_id = pcl.productconversion_id \n"
						+ "                       AND pcl.sourceplpc_id = PRODUCTLISTPERCUSTOMER.productlistpercustomer_id \n"
						+ "                       AND pc.status = ? AND pc.startdate <= ?) ";
			}


			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			Date sysDate = new Date(System.currentTimeMillis());
			// The description sub-select comes first in the select list, so its language parameter
			// is bound before the customer and date of each branch.
			stmt.setLong(index++, this.getSession().getCurrentLanguage().getID());			
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, sysDate);
			if (excludeConvertedPlpc){
				stmt.setInt(index++, 1);
				stmt.setDate(index++, sysDate); 
			}
			
			stmt.setLong(index++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, sysDate);
			if (excludeConvertedPlpc){
				stmt.setInt(index++, 1);
				stmt.setDate(index++, sysDate); 
			}
			
			rs = stmt.executeQuery();
			// On error this variant returns an empty list rather than null.
			ArrayList resultArrayList = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				Product product = new Product(rs.getLong(1));
				product.setCode(rs.getString(2));
				DescriptionObject descObj = new DescriptionObject();
				descObj.setLanguage(this.getSession().getCurrentLanguage());
				descObj.setDescription(rs.getString(3));
				product.addDescription(descObj);
				// Only the size type ID is set; the size type itself is not loaded.
				product.setSizeType(new SizeType(rs.getLong(4)));
				resultArrayList.add(product);
			}
			return resultArrayList;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return new ArrayList();
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	
	@Override
	public ArrayList getMerchandiseGarmentsPerCustomerForReplacement(
			long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;

		try {
			// A line counts when it is active today or when an active conversion of status 1 has
			// started for the product; the conversion is matched to the customer directly, through
			// its debtor or through its master account depending on CUSTOMERSELECTION 0, 1 or 2.
			sqlStatement = "select distinct PRODUCT.PRODUCT_ID, PRODUCT.CODE, "
					+ getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID",
							"PRODUCT")
					+ ", PRODUCT.SIZETYPE_ID from PRODUCTLISTPERCUSTOMER, PRODUCT  where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and PRODUCT.MODEL = 'Y' and PRODUCT.TYPEOFMERCHANDISE = 2 and PRODUCT.PRODUCT_ID != PRODUCT.PARENTPRODUCT_ID "
					+ " and ((? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE) "
					+ "        or exists \n"
					+ "        (select 1 \n"
					+ "           from PRODUCTCONVERSION PC \n"
					+ "           join CUSTOMER C \n"
					+ "             on ((PC.CUSTOMERSELECTION = 0 and PC.CUSTOMER_LINK_ID = C.CUSTOMER_ID) "
					+ " \n"
					+ "                or (PC.CUSTOMERSELECTION = 1 and PC.CUSTOMER_LINK_ID = C.DEBTOR_ID) "
					+ " \n"
					+ "                or (PC.CUSTOMERSELECTION = 2 and PC.CUSTOMER_LINK_ID = C.MASTERACCOUNT_ID)) \n"
					+ "          where PC.SOURCEPRODUCT_ID = PRODUCT.PRODUCT_ID \n"
					+ "            and C.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID \n"
					+ "            and PC.STATUS = ? \n"
					+ "            and PC.STARTDATE <= ?)) \n";
			sqlStatement += " union all "
					+ " select distinct PRODUCT.PRODUCT_ID, PRODUCT.CODE, "
					+ getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID",
							"PRODUCT")
					+ ", PRODUCT.SIZETYPE_ID"
					+ " from PRODUCTLISTPERCUSTOMER, PRODUCT "
					+ " where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and   PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and  PRODUCT.MODEL != 'Y' and PRODUCT.TYPEOFMERCHANDISE = 2 and  PRODUCT.PRODUCT_ID = PRODUCT.PARENTPRODUCT_ID "
					+ " and ((? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE) "
					+ "        or exists \n"
					+ "        (select 1 \n"
					+ "           from PRODUCTCONVERSION PC \n"
					+ "           join CUSTOMER C \n"
					+ "             on ((PC.CUSTOMERSELECTION = 0 and PC.CUSTOMER_LINK_ID = C.CUSTOMER_ID) "
					+ " \n"
					+ "                or (PC.CUSTOMERSELECTION = 1 and PC.CUSTOMER_LINK_ID = C.DEBTOR_ID) "
					+ " \n"
					+ "                or (PC.CUSTOMERSELECTION = 2 and PC.CUSTOMER_LINK_ID = C.MASTERACCOUNT_ID)) \n"
					+ "          where PC.SOURCEPRODUCT_ID = PRODUCT.PRODUCT_ID \n"
					+ "            and C.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID \n"
					+ "            and PC.STATUS = ? \n"
					+ "            and PC.STARTDATE <= ?)) \n";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			Date sysDate = new Date(System.currentTimeMillis());
			// Binding order per branch is language, customer, today, conversion status 1, today;
			// the second branch repeats the same five values.
			stmt.setLong(index++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, sysDate);
			stmt.setInt(index++, 1);
			stmt.setDate(index++, sysDate); 
			stmt.setLong(index++, this.getSession().getCurrentLanguage().getID()); 
			stmt.setLong(index++,customerID);
			stmt.setDate(index++, sysDate);
			stmt.setInt(index++, 1);
			stmt.setDate(index++, sysDate); 
			
			rs = stmt.executeQuery();
			resultArrayList = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				Product product = new Product(rs.getLong(1));
				product.setCode(rs.getString(2));
				DescriptionObject descObj = new DescriptionObject();
				descObj.setLanguage(this.getSession().getCurrentLanguage());
				descObj.setDescription(rs.getString(3));
				product.addDescription(descObj);
				product.setSizeType(new SizeType(rs.getLong(4)));
				resultArrayList.add(product);
			}
			return resultArrayList;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public List<Product> getGarmentsForWEB(long customerID, long wearerFunctionID,
			WebLanguagesDTO languages, boolean showParentProduct) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Product> resultArrayList = null;
		String sqlStatement = null;
		
		// With WEARERFUNCTIONWEBPORTAL at 2 or above, or a wearer function ID of -1, no
		// standard-inventory filter is applied and its parameters are not bound.
		boolean showLong = systemSettingsAndModulesMgr.getBooleanSettingValue("SHOWLONGPRODUCTDESC");
		int ssWEARERFUNCTIONWEBPORTAL = systemSettingsAndModulesMgr.getIntSettingValue("WEARERFUNCTIONWEBPORTAL");
		boolean shouldSearchForWearerFunction = wearerFunctionID != -1 
												&& ssWEARERFUNCTIONWEBPORTAL < 2;
		
		try {
			sqlStatement = "select distinct P.PRODUCT_ID, PRODUCTLISTPERCUSTOMER.CUSTOMCODE, P.CODE, P.IMAGE_ID, " 
						 + " COALESCE(PRODUCTLISTPERCUSTOMER.CUSTOMDESCRIPTION,  " 
						 + getProductDescription(showLong, "P.PRODUCT_ID", "PRODUCT") + ") "
							 
						 + " from PRODUCTLISTPERCUSTOMER, PRODUCT P where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ?" 
						 + " and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = P.PRODUCT_ID"
						 + " and PRODUCTLISTPERCUSTOMER.ORDERVIAWEB = 1"
						 + " and P.TYPEOFMERCHANDISE = 2"
						 + " and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE  ";
			if (shouldSearchForWearerFunction){
				sqlStatement +=  " and exists (select PRODUCT_ID from STANDARDINVENTORY "
						 + "where PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID and STANDARDINVENTORY.WEARERFUNCTION_ID = ?) ";
			}
						 
			// The NOT EXISTS here looks at any active merchandise line of the customer, which
			// includes the rows of the first branch, so this branch adds rows only when the first
			// finds none.
			sqlStatement += " union all "						 
						 + " select distinct P.PRODUCT_ID, PRODUCTLISTPERCUSTOMER.CUSTOMCODE, P.CODE, P.IMAGE_ID, " 
						 + " COALESCE(PRODUCTLISTPERCUSTOMER.CUSTOMDESCRIPTION,  "
						 + getProductDescription(showLong, "P.PRODUCT_ID", "PRODUCT")
						 + ") "
                         + " from PRODUCTLISTPERCUSTOMER, PRODUCT P " 
                         + "where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? "
                         + "and   PRODUCTLISTPERCUSTOMER.PRODUCT_ID = P.PRODUCT_ID " 
                         + "and  PRODUCTLISTPERCUSTOMER.ORDERVIAWEB = 1 "
                         + "and  P.TYPEOFMERCHANDISE = 2 and  ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE "
                         + " and not exists (select B.PRODUCT_ID from PRODUCTLISTPERCUSTOMER A, PRODUCT B where A.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID and A.PRODUCT_ID = B.PRODUCT_ID and B.TYPEOFMERCHANDISE = 2 and ? between A.DATEACTIVE and A.DATEINACTIVE) ";
			if (shouldSearchForWearerFunction){
                 sqlStatement += " and exists (select PRODUCT_ID from STANDARDINVENTORY "
                 		+ "where PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID and STANDARDINVENTORY.WEARERFUNCTION_ID = ?) ";
			}
                 
			// Ordering by PRODUCT_ID keeps duplicates of one product next to each other in the
			// result.
			sqlStatement += "order by PRODUCT_ID";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The description expression takes two language IDs, the web user's and the plant's,
			// ahead of each branch's customer and date.
			stmt.setLong(index++, languages.getWebUserLanguageID());
			stmt.setLong(index++, languages.getWebUserPlantLanguageID());
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
			if (shouldSearchForWearerFunction){
				stmt.setLong(index++, wearerFunctionID);
			}
			stmt.setLong(index++, languages.getWebUserLanguageID());
			stmt.setLong(index++, languages.getWebUserPlantLanguageID());
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
			// This extra date belongs to the NOT EXISTS subquery and must stay before the optional
			// wearer-function value.
			stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
			if (shouldSearchForWearerFunction){
				stmt.setLong(index++, wearerFunctionID);
			}
			
			
			
			rs = stmt.executeQuery();
			resultArrayList = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				int idx = 1;
				Product product = new Product(rs.getLong(idx++));
				// the customer's own code wins; the product code is only used when none is set
				product.setCode(rs.getString(idx++));
				// Columns are read in order, so the product code column is skipped when a custom
				// code is present to keep idx on the image column.
				if (product.getCode() == null){
					product.setCode(rs.getString(idx++));
				}else{
					idx++;
				}
				long imageID = rs.getLong(idx++);
				// A null image ID reads as 0, so wasNull is checked to leave the image unset.
				if (!rs.wasNull()) {
				    product.setImage(new Image(imageID));
				}
				// Any existing descriptions are replaced by the single one from the query, custom
				// description first and product description otherwise.
				product.setAllDescriptions(new ArrayList());
				product.addDescription(new DescriptionObject(
						'X',
						null,
						rs.getString(idx++)));
				
				if (showParentProduct) {
					loadParentWithCodeAndDescriptionForWeb(product, languages);
				}
				// Products with several customer lines would appear more than once; contains
				// relies on Product equality to keep only the first row.
				if (!resultArrayList.contains(product))
					resultArrayList.add(product);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return resultArrayList;
	}

	
	@Override
	public String getDescription(long parentID, long languageID)
			throws ServerArchipelException {
		try {
			// Errors are reported through the handler and null is returned.
			return pdDescriptionObject.getDescription(parentID, languageID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		}
	}

	

}

package obvatia.dal.product;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.la.LAProductDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	@Override
	public ArrayList<Product> getAllProductsForWebReport(ArrayList<Long> customerIDs, WebLanguagesDTO webLanguagesDTO) throws ServerArchipelException {
		// Returns null, not an empty list, when no customer is given. Callers must check for null.
		// This also avoids building an empty IN () list.
		if(customerIDs==null||customerIDs.isEmpty())
			return null;
		PreparedStatement stmt=null;
		ResultSet	rs=null;
		ArrayList<Product> al=new ArrayList<Product>();
		Product p=null;
		try
		{
			Connection con=Transaction.getConnection();
			String sqlStatement ="select distinct p.product_id, p.code,\n" +
								 		 getCFsDescriptionSubSelectForWeb("p.product_id", "product")+
								 "  from product                    p\n"+
								 "\t join productlistperdistribpoint plpd on plpd.product_id = p.product_id\r\n" +
								 "  join  distributionpoint          dip on plpd.distributionpoint_id = dip.distributionpoint_id and dip.active='Y'\r\n" +
								 "  join  department                 dep on dip.department_id = dep.department_id and dep.active='Y'\r\n" +
								 "  and dep.customer_id in ("+getParams(customerIDs.size())+")\n" +
								 "  join  standarddeliveryline       sdl on sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id and sdl.dateinactive >= ?\n";

			Calendar cal = ABSCalendar.getInstance();
			// The cutoff works out to 1 February of the previous year: DAY_OF_YEAR 1 gives 1
			// January, then MONTH 1 (February, since months count from zero) keeps the day of
			// month at 1. So a report run in year N drops delivery lines inactive before 1
			// February of year N-1.
			cal.set(Calendar.YEAR, ABSDateUtils.getYearNumber(new Date(System.currentTimeMillis())) -1); 
			cal.set(Calendar.DAY_OF_YEAR, 1); //this specifies the 1st day
			cal.set(Calendar.MONTH, 1); //0 based 
			int idx=1;

			// transform java.util.date to sql.date
			java.util.Date date = cal.getTime();
			java.sql.Date dateSQL = new java.sql.Date(date.getTime());

			stmt = con.prepareStatement(sqlStatement);
			// Binds must follow the placeholder order in the SQL text. The two language IDs come
			// first because the description subselect sits in the select list, ahead of the
			// customer IN list and the date.
			stmt.setLong(idx++, webLanguagesDTO.getWebUserLanguageID());
			stmt.setLong(idx++, webLanguagesDTO.getWebUserPlantLanguageID());
			for (Long customerID: customerIDs)
			{
				stmt.setLong(idx++, customerID);
			}
			stmt.setDate(idx++,  dateSQL );
			rs=stmt.executeQuery();
			while (rs.next())
			{
				p = new Product(rs.getLong(1));
				p.setCode(rs.getString(2));
				String desc = rs.getString(3) ;
				// The product keeps a single description in the web user's language, tagged 'X'
				// with no language object attached.
				p.addDescription(new DescriptionObject('X',null,desc));
				p.setDescription(desc);
				al.add(p);
			}
		}
		catch(Exception e)
		{
			// Errors go to the handler, and the products read so far are still returned.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs,stmt);
		}
		return al;

	}

	/**
	 * With createOrStore true, a new row is inserted with an empty blob for INFO, so the content
	 * can be written separately. With false, only the filename, user and timestamp of an existing
	 * row are updated, and INFO is left as is.
	 */
	public void createOrStoreProductInfo(Connection conn, PersistentObject obj, long sysUserID, boolean createOrStore) throws Exception {
		ProductInfo pi = (ProductInfo) obj;
		PreparedStatement stmt = null;

		int index = 1;
		try { 
			stmt = conn.prepareStatement(
					createOrStore
					? "insert into PRODUCTINFO(PRODUCT_ID, DOCUMENTTYPE, FILENAME, INFO, SYSTEMUSER_ID, TIMESTAMP) " +
							" values (?, ?, ?, empty_blob(), ?, ?)"
							: "update PRODUCTINFO " +
									" set FILENAME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
									" where PRODUCT_ID = ? and DOCUMENTTYPE = ?" 
			);
			// The insert binds the key (product, document type) first. The update binds it last,
			// in its WHERE clause. The shared middle binds fill the three slots in between for
			// both forms.
			if(createOrStore) {
				stmt.setLong(index++, pi.getID());
				stmt.setLong(index++, pi.getDocumentType());
			}
			stmt.setString(index++, pi.getFileName());
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			if(!createOrStore) {
				stmt.setLong(index++, pi.getID());
				stmt.setLong(index++, pi.getDocumentType());
			}
			// An update that matches no row changes nothing and raises no error.
			stmt.executeUpdate();
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Deletes every info row of this product with the given document type.
	 */
	public void removeProductInfo(Connection conn, long productID, int docType) throws Exception {
		PreparedStatement stmt = null;
		
        try { 
    		stmt = conn.prepareStatement(
			"delete from PRODUCTINFO where PRODUCT_ID = ? and DOCUMENTTYPE = ?" 
            );
    		stmt.setLong(1, productID);
    		stmt.setLong(2, docType);
    		stmt.executeUpdate();		
    		stmt.close();
        } finally {
             DbUtils.close(stmt);
        }
    }
	
    /**
     * Each PRODUCTINFO row is put into a product slot chosen by its document type, 0 to 6. A row
     * with any other type is read and then dropped. If two rows share a type, the later one
     * overwrites the earlier.
     */
    public void loadProductInfo(Connection conn, PersistentObject obj) throws Exception {
   		Product p = (Product) obj;
   		ResultSet rs = null;
    	PreparedStatement stmt = null;
    	ProductInfo pi = null;
    	
        try { 
            stmt = conn.prepareStatement(
                "select PRODUCT_ID, DOCUMENTTYPE, FILENAME, SYSTEMUSER_ID, TIMESTAMP " +
                " from PRODUCTINFO" +
                " where PRODUCT_ID = ?"
            );
            stmt.setLong(1, p.getID());
            rs = stmt.executeQuery();
            while (rs.next()) {
            	pi = new ProductInfo(p.getID());
            	int docType = rs.getInt(2);
            	pi.setFileName(rs.getString(3));
            	pi.setSystemUserID(rs.getLong(4));
            	pi.setTimestamp(rs.getTimestamp(5));
            	
                switch(docType) { 
                case 0:
                	pi.setDocumentType(docType);
                	p.setProductInfo(pi);
                	break;
                case 1:
                	pi.setDocumentType(docType);
                	p.setProdInfoTechnicalSketches(pi);
                	break;
                case 2:
                	pi.setDocumentType(docType);
                	p.setProdInfoCertificates(pi);
                	break;
                case 3:
                	pi.setDocumentType(docType);
                	p.setProdInfoProductDataSheetIntern(pi);
                	break;
                case 4:
                	pi.setDocumentType(docType);
                	p.setProdInfoProductDataSheetExtern(pi);
                	break;
                case 5:
                	pi.setDocumentType(docType);
                	p.setProdInfoInternalMeasurementTable(pi);
                	break;
                case 6:
                	pi.setDocumentType(docType);
                	p.setProdInfoMiscellaneous(pi);
                	break;
                }
            }
        } catch (Exception e) {
            // Errors are passed to the handler and not rethrown, so the product may keep only the
            // info slots set before the failure.
            ExceptionHandlerServer.handle(e);
        } finally {
             DbUtils.close(rs, stmt);
        }
    }

	@Override
	public LAProductDTO getProductForLACustomerProduct(long laCustomerProductID) throws ServerArchipelException {
		Connection con=Transaction.getConnection();
		PreparedStatement stmt=null;
		ResultSet rs=null;
		String sql="SELECT LACP.PRODUCT_ID,"+
				   "LACP.SIZEDEFINITION_ID,LACP.Finishingmethod_Id "+
				   " FROM LACUSTOMERPRODUCT LACP "+
				   "WHERE LACP.LACUSTOMERPRODUCT_ID = ?";
		LAProductDTO product=null;
		try{
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, laCustomerProductID);
			rs = stmt.executeQuery();
			// Returns null when no LA customer product has this ID. It also returns null when an
			// error is handled.
			if(!rs.next()) return null;
			product = new LAProductDTO();
           
            product.setProductID(rs.getLong(1));
            product.setSizeDefinitionID(rs.getLong(2));
            // getLong returns 0 for a SQL NULL, so a missing size definition or finishing method
            // reads as 0.
            product.setFinishingMethodID(rs.getLong(3));
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		} finally{
			DbUtils.close(rs,stmt);
		}
		return product;
	}

	@Override
	public ArrayList<Product> getAllActiveProducts(long customerId, long languageId, Date date,
			ArrayList<Long> productIDs) throws ServerArchipelException {
		PreparedStatement	stmt=null;
		ResultSet			rs=null;
		ArrayList<Product>	al=new ArrayList<Product>();
		int idx					=	1;
		try{
			Connection con=Transaction.getConnection();

			// The single description placeholder is bound first with the language ID. The same
			// date is then bound twice, so that dateactive <= date <= dateinactive.
			String sqlStatement ="select distinct plpc.product_id, p.code, \n "+
					 				getCFsDescriptionSubSelect("p.product_id", "PRODUCT",String.valueOf("?"))+
					 		" from product                    p,     productlistpercustomer       plpc "+
					 		" where p.product_id = plpc.product_id "+
					 		"   and p.active = 'Y' "+
					 		"   and p.typeofmerchandise in (1, 2, 3) "+
					 		"   and plpc.dateactive <= ? "+
					 		"   and plpc.dateinactive >= ? "+
					 		"   and plpc.customer_id = ?";
			// productIDs must not be null. Its entries are excluded from the result. An empty list
			// adds no NOT IN clause, because "not in ()" is invalid SQL.
			if(!productIDs.isEmpty()){
				sqlStatement += "\t\tand plpc.product_id not in ( "+getParams(productIDs.size())+" )";
			}
			stmt=con.prepareStatement(sqlStatement);
			stmt.setLong(idx++, languageId);
			stmt.setDate(idx++, date);
			stmt.setDate(idx++, date);
			stmt.setLong(idx++, customerId);

			for(Long l: productIDs)
			{
				stmt.setLong(idx++, l);
			}
			rs=stmt.executeQuery();

			while (rs.next()){
				Product p=new Product(rs.getLong(1));
				p.setCode(rs.getString(2));
				ArrayList<DescriptionObject> descrProd = new ArrayList<DescriptionObject>(1);
				DescriptionObject descObjProd = new DescriptionObject();
				descObjProd.setLanguage(new Language(languageId));
				descObjProd.setDescription(rs.getString(3));
				descrProd.add(descObjProd);
				p.setAllDescriptions(descrProd);
				// The same description is held both in the language-tagged list and as the plain
				// description.
				p.setDescription(rs.getString(3));
				al.add(p);
			}

		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs,stmt);
		}
		return al;
	}

	@Override
	public boolean isAlternativeSizeReservation(long productID) throws ServerArchipelException {
		// "0 = 0" gives the WHERE clause a fixed start, so the selection criteria can be appended
		// as further conditions.
		String sqlStatement = "SELECT PRODUCT.ALTERNATIVESIZERESERVATION FROM PRODUCT WHERE 0 = 0 ";
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition( "PRODUCT.PRODUCT_ID", 1, Long.valueOf(productID), 9 );
		String s = (String) selectOneColumnGeneric(Transaction.getConnection() , sqlStatement, sc );

		// Only an exact "Y" counts as true. A null or any other value gives false.
		return "Y".equals(s);
	}

	@Override
	public List<Product> getAllProductsForProdSizeAggSupplProduct(long aggSupplierProductID) throws ServerArchipelException {
		PreparedStatement	stmt=null;
		ResultSet			rs=null;
		List<Product>		al=new ArrayList<Product>();
		int idx					=	1;
		try{
			Connection con=Transaction.getConnection();
			String sqlStatement ="SELECT P.PRODUCT_ID,\n"+
					  getCFsDescriptionSubSelect("p.product_id", "PRODUCT",String.valueOf("?"))+
					  "  FROM PRODUCT P\n"+
					  " WHERE P.TYPEOFMERCHANDISE <> ?\n"+
					  "   AND EXISTS (SELECT PSA.PRODSIZEAGGSUPPLPRODSIZE_ID\n"+
					  "          FROM PRODSIZEAGGSUPPLPRODSIZE PSA, AGGSUPPLIERPRODUCT ASP, AGGSUPPLIERPRODUCTSIZE ASPS\n"+
					  "         WHERE PSA.AGGSUPPLIERPRODUCTSIZE_ID = ASPS.AGGSUPPLIERPRODUCTSIZE_ID\n"+
					  "         AND ASPS.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID\n"+
					  "           AND PSA.PRODUCT_ID = P.PRODUCT_ID\n"+
					  "         AND ASP.AGGSUPPLIERPRODUCT_ID = ?) ";
			stmt=con.prepareStatement(sqlStatement);
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, 5L);
			stmt.setLong(idx++, aggSupplierProductID);

			rs=stmt.executeQuery();

			while (rs.next()){
				Product p=new Product(rs.getLong(1));
				// loadInfo runs once per product while the result set is still open, so large
				// results cost one extra load per row.
				loadInfo(p);
				ArrayList<DescriptionObject> descrProd = new ArrayList<DescriptionObject>(1);
				DescriptionObject descObjProd = new DescriptionObject();
				descObjProd.setLanguage(new Language(getSession().getCurrentLanguage().getID()));
				descObjProd.setDescription(rs.getString(2));
				descrProd.add(descObjProd);
				p.setAllDescriptions(descrProd);
				p.setDescription(rs.getString(2));
				al.add(p);
			}
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs,stmt);
		}
		return al;
	}

	@Override
	public int getPackingSequenceForDeliveryVariations(long productID) throws ServerArchipelException{
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// -999 marks "no packing sequence". It is returned when the current plant has no settings
		// row, when the column is NULL, or when an error is handled.
		int packingSequence = -999;
		try {
			final String sql = "SELECT PPS.PACKINGSEQUENCE "
					+ "FROM PLANTPRODUCTSETTINGS PPS "
					+ "WHERE PPS.PRODUCT_ID = ? "
					+ "AND PPS.PLANT_ID = ?";
			stmt = conn.prepareStatement(sql);
	
			stmt.setLong(1, productID);
			// The result depends on the session's current business unit, through its plant.
			stmt.setLong(2, getSession().getCurrentBusinessUnit().getPlant().getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				packingSequence = rs.getInt(1);
				if (rs.wasNull()) {
					packingSequence = -999;
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return packingSequence;
	}

	@Override
	public void convertProduct(long fromProductID, long fromSizeID, long intoProductID, long intoSizeID, long buID, boolean includePriceLists, boolean testRun, long abslogProcessJobPartID, boolean isCustomerSelected, long jobRunID) throws ServerArchipelException {
		Connection conn     = Transaction.getConnection();
		CallableStatement stmt = null;
		try {
			// Installations with the AUSCUSTOM module call their own variant of the procedure.
			// Both variants take the same parameter list.
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM))
			{
				stmt = conn.prepareCall("{call aus_productconversionwizard(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");
			}
			else
			{
				stmt = conn.prepareCall("{call productconversionwizard(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");
			}
			int index = 1;
			stmt.setLong(index++, fromProductID);
			if (fromSizeID == -1l)
				stmt.setNull(index++, Types.NUMERIC); 
			else
				stmt.setLong(index++, fromSizeID);
			stmt.setLong(index++,intoProductID);
			if (intoSizeID == -1l)
				stmt.setNull(index++, Types.NUMERIC); 
			else
				stmt.setLong(index++, intoSizeID);
			if (buID == -1l)
				stmt.setNull(index++, Types.NUMERIC); 
			else
				stmt.setLong(index++, buID);
			if (includePriceLists)
			{
				stmt.setString(index++, "Y");
			}
			else
			{
				stmt.setString(index++, "N");
			}
			if (testRun)
			{
				stmt.setString(index++, "Y");
			}
			else
			{
				stmt.setString(index++, "N");
			}
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setLong(index++, abslogProcessJobPartID);
			if (isCustomerSelected)
			{
				stmt.setString(index++, "Y");
			}
			else
			{
				stmt.setString(index++, "N");
			}
			stmt.setLong(index++, jobRunID);
			// two output parameters: a numeric one and a text one
			stmt.setNull(index, Types.NUMERIC);
			stmt.registerOutParameter(index++, Types.NUMERIC); 
			stmt.setNull(index, Types.VARCHAR);
			stmt.registerOutParameter(index++, Types.VARCHAR);

	    	stmt.execute();

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public int getORPackContentsAllowed(long productID) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// 0 is returned when the product does not exist, when the column is NULL, or when an error
		// is handled.
		int result = 0;
		try {
			final String sql = "SELECT PRODUCT.ORPACKCONTENTSALLOWED "
											 + "FROM PRODUCT "
											 + "WHERE PRODUCT.PRODUCT_ID = ?";
			
			stmt = conn.prepareStatement(sql);
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				result = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

	return result;
	}

	/**
	 * Get the related products for this aggregated supplier model
	 */
	@Override
	public List<Product> getAllProductsForProdSizeAggSupplModel(long supplierModelID) throws ServerArchipelException {
		PreparedStatement	stmt=null;
		ResultSet			rs=null;
		List<Product>		al=new ArrayList<Product>();
		int idx					=	1;
		try{
			Connection con=Transaction.getConnection();
			String sqlStatement ="SELECT P.PRODUCT_ID,\n"+
					  getCFsDescriptionSubSelect("p.product_id", "PRODUCT",String.valueOf("?"))+
					  "  FROM PRODUCT P\n"+
					  " WHERE P.TYPEOFMERCHANDISE <> ?\n"+
					  "   AND EXISTS (SELECT PSA.PRODSIZEAGGSUPPLPRODSIZE_ID\n"+
					  "          FROM PRODSIZEAGGSUPPLPRODSIZE PSA, AGGSUPPLIERPRODUCT ASP, AGGSUPPLIERPRODUCTSIZE ASPS\n"+
					  "         WHERE PSA.AGGSUPPLIERPRODUCTSIZE_ID = ASPS.AGGSUPPLIERPRODUCTSIZE_ID\n"+
					  "         AND ASPS.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID\n"+
					  "           AND PSA.PRODUCT_ID = P.PRODUCT_ID\n"+
					  "         AND ASP.SUPPLIERMODEL_ID = ?) ";
			stmt=con.prepareStatement(sqlStatement);
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, 5L);
			stmt.setLong(idx++, supplierModelID);

			rs=stmt.executeQuery();

			while (rs.next())
			{
				Product p=new Product(rs.getLong(1));
				loadInfo(p);
				ArrayList<DescriptionObject> descrProd = new ArrayList<DescriptionObject>(1);
				DescriptionObject descObjProd = new DescriptionObject();
				descObjProd.setLanguage(new Language(getSession().getCurrentLanguage().getID()));
				descObjProd.setDescription(rs.getString(2));
				descrProd.add(descObjProd);
				p.setAllDescriptions(descrProd);
				p.setDescription(rs.getString(2));
				al.add(p);
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs,stmt);
		}
		return al;
	}

	/**
	 * Get the related products for this aggregated supplier product size
	 */
	@Override
	public List<Product> getAllProductsForProdSizeAggSupplProductSize(long aggSupplierProductSizeID) throws ServerArchipelException {
		PreparedStatement	stmt=null;
		ResultSet			rs=null;
		List<Product>		al=new ArrayList<Product>();
		int idx					=	1;
		try{
			Connection con=Transaction.getConnection();
			String sqlStatement ="SELECT P.PRODUCT_ID,\n"+
					  getCFsDescriptionSubSelect("p.product_id", "PRODUCT",String.valueOf("?"))+
					  "  FROM PRODUCT P\n"+
					  " WHERE P.TYPEOFMERCHANDISE <> ?\n"+
					  "   AND EXISTS (SELECT PSA.PRODSIZEAGGSUPPLPRODSIZE_ID\n"+
					  "          FROM PRODSIZEAGGSUPPLPRODSIZE PSA\n"+
					  "         WHERE PSA.PRODUCT_ID = P.PRODUCT_ID\n"+
					  "           AND PSA.AGGSUPPLIERPRODUCTSIZE_ID = ?) ";
			stmt=con.prepareStatement(sqlStatement);
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, 5L);
			stmt.setLong(idx++, aggSupplierProductSizeID);

			rs=stmt.executeQuery();

			while (rs.next())
			{
				Product p=new Product(rs.getLong(1));
				loadInfo(p);
				ArrayList<DescriptionObject> descrProd = new ArrayList<DescriptionObject>(1);
				DescriptionObject descObjProd = new DescriptionObject();
				descObjProd.setLanguage(new Language(getSession().getCurrentLanguage().getID()));
				descObjProd.setDescription(rs.getString(2));
				descrProd.add(descObjProd);
				p.setAllDescriptions(descrProd);
				p.setDescription(rs.getString(2));
				al.add(p);
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs,stmt);
		}
		return al;
	}

}

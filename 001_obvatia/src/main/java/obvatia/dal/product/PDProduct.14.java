package obvatia.dal.product;

import obvatia.bl.ABSModules;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.WashingProcess;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct
{
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	@Override
	public ArrayList getAllProductsPerCustomerForStock(long businessUnitID, long customerID, boolean onlyActive) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Product product = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;
		int idx;

		try
		{
			sqlStatement = "select distinct PRODUCTLISTPERCUSTOMER.PRODUCT_ID from PRODUCTLISTPERCUSTOMER, PRODUCT "
					+ "where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? "
					+ " and PRODUCT.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID AND  PRODUCT.RECORDPASSIVESTOCK ='Y' AND PRODUCTLISTPERCUSTOMER.CUSTOMERRELATED ='Y' ";
			// A business unit ID of zero or below means no business unit filter: only products
			// whose group's activity the customer runs in that unit otherwise.
			if(businessUnitID > 0)
			{
				sqlStatement += "and exists (select 1 from CUSTOMERACTIVITIES, PRODUCTGROUP where CUSTOMERACTIVITIES.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID and CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? and CUSTOMERACTIVITIES.ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID and PRODUCTGROUP.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID) ";
			}
			// With onlyActive, a list entry counts only if today lies in its active range;
			// otherwise any entry not yet inactive counts, including ones that start in the
			// future.
			if(onlyActive)
			{
				sqlStatement = sqlStatement.concat(" and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE ");

			}
			else
			{
				sqlStatement = sqlStatement.concat(" and PRODUCTLISTPERCUSTOMER.DATEINACTIVE >= ? ");
			}

			stmt = con.prepareStatement(sqlStatement);
			idx = 1;
			stmt.setLong(idx++, customerID);
			// Must mirror the condition that appended the business unit subquery, or the
			// placeholder count and the binds fall out of step.
			if(businessUnitID > 0)
			{
				stmt.setLong(idx++, businessUnitID);
			}
			// Today's date is always the last parameter and fills whichever date condition
			// onlyActive chose; its position is 2 or 3 depending on whether the business unit bind
			// was added.
			stmt.setDate(idx++, new Date(System.currentTimeMillis()));
			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint; the list still grows as rows are read.
			resultArrayList = new ArrayList(rs.getFetchSize());
			while(rs.next())
			{
				product = new Product(rs.getLong(1));
				// Each row carries only the ID; loadInfo issues the further loading per product,
				// so cost grows with the row count.
				loadInfo(product);
				resultArrayList.add(product);
			}
			return resultArrayList;
		}
		catch(Exception ex)
		{
			// On failure the handler is called and the method falls through to return null, so
			// callers must handle null as well as an empty list.
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	  /* (non-Javadoc)
     * @see obvatia.dal.product.IPDProduct#getAllProductsPerDistributionPoint(long, long, long, java.sql.Date, boolean, boolean, boolean)
     */
    @Override
    @SuppressWarnings("unchecked")
	public List<Product> getAllProductsPerDistributionPoint(long customerID, long distribPointID, long departmentID, Date deliveryDate, boolean onlySER, boolean isORPack, boolean isFromDV)
			  throws ServerArchipelException
	  {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int idx;
		// Read before the query is built because it decides both whether the internal-calc
		// subquery is added and whether its binds are set.
		boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
		long currentBuID = getSession().getCurrentBusinessUnit().getID();

		try
		{
			  String sqlStatement = 
			  "select distinct P.PRODUCT_ID \n"
			  +   "\t\t\t from  STANDARDDELIVERYLINE SDL\t\n"  
			  +   "             left outer join deliveryscheme ds on ds.deliveryscheme_id = sdl.deliveryscheme_id ,\n"
			  +   "             STANDARDDELIVERY SD, \n"
			  +   "             standarddeliveryamount sda, \n"
			  +   "\t\t\t        DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, PRODUCTLISTPERDISTRIBPOINT PLPD ,\n"  
			  +   "             PRODUCT P , SIZEDEFINITION SZ, FINISHINGMETHOD FM, DAY D \t\n" 
              +   "\t\t\t where \n"  
              +   "\t\t\t       SD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID AND  \n"  
              +   "\t\t\t       DIP.ACTIVE = 'Y' AND  \n"  
              +   "\t\t\t       DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND \n"  
              +   "\t\t\t       DEP.ACTIVE = 'Y' AND       \n"  
              +   "\t\t\t       DEP.CUSTOMER_ID = ? AND SD.STANDARDDELIVERY_ID = SDL.STANDARDDELIVERY_ID AND  \n"  
              +   "\t\t\t       SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID AND \n"  
              +   "\t\t\t       PLPD.DISTRIBUTIONPOINT_ID = SD.DISTRIBUTIONPOINT_ID AND   \t\t\n"
              +   "\t\t\t       DIP.DISTRIBUTIONPOINT_ID = ? and \n"  
              +   "            DEP.DEPARTMENT_ID = ? and \n" 
              +   "            SDL.DATEACTIVE <= ? AND SDL.DATEINACTIVE > ? AND \n"  
              +   "            PLPD.PRODUCT_ID = P.PRODUCT_ID AND \n"
              +   "            P.TYPEOFMERCHANDISE <> 5 AND \n"
              +   "            PLPD.SIZEDEFINITION_ID = SZ.SIZEDEFINITION_ID AND\n" 
              +   "            PLPD.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID AND \n"  
              +   "            sda.standarddeliveryline_id = sdl.standarddeliveryline_id and \n" 
              +   "            sda.day_id = D.DAY_ID \n"
			  + (onlySER ? "and exists (select 1 from productlistpercustomer plpc             where plpc.productlistpercustomer_id = sdl.productlistpercustomer_id               and plpc.straightevenexchange = 'Y')" : "")
			  + (isORPack ? "and P.PACKTYPE = 2" : "")
              + ((hasInternalCalc && isFromDV) ? "   and exists\r\n" + 
              		" (select 1\r\n" +  
              		"          from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG\r\n" +  
              		"         where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\r\n" +  
              		"           and CA.CUSTOMER_ID = DEP.CUSTOMER_ID\r\n" +  
              		"           and CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n" +  
              		"           and (CA.PROCESSBUSINESSUNIT_ID = ? or \r\n" +  
              		PDCustomerActivities.getInternalCalcFilterForAllowedSql() +  
              		"))" : "")
              + "            group by  SDL.STANDARDDELIVERYLINE_ID, SDL.STANDARDDELIVERY_ID, SD.DISTRIBUTIONPOINT_ID, \n"
              +	 "\t\t \t       SDL.SEASON_ID, P.PRODUCT_ID, P.CODE,  \n"  
              +	 "\t\t\t       SZ.SIZEDEFINITION_ID, SZ.CODE,  \n"  
              + "\t\t\t       FM.FINISHINGMETHOD_ID, FM.CODE, DS.DELIVERYSCHEME_ID, DS.CODE, DS.FREQUENCY, DS.OFFSETWEEK\n";
              
              
               stmt = con.prepareStatement(sqlStatement);
               idx = 1;
               stmt.setLong(idx++, customerID);
               stmt.setLong(idx++, distribPointID);
               stmt.setLong(idx++, departmentID);
               // The same delivery date fills both SDL.DATEACTIVE <= ? and SDL.DATEINACTIVE > ?,
               // so a line inactive on exactly that date is excluded.
               stmt.setDate(idx++, deliveryDate);
               stmt.setDate(idx++, deliveryDate);
               // The internal-calc subquery has one placeholder of its own; the two further binds
               // assume the fragment from PDCustomerActivities adds exactly two more. Changing
               // that fragment's placeholder count shifts every later bind.
               if (hasInternalCalc && isFromDV)
               {
                   stmt.setLong(idx++, currentBuID);
                   stmt.setLong(idx++, currentBuID);
                   // Last bind does not advance idx, so nothing may be bound after this without
                   // incrementing first.
                   stmt.setLong(idx, currentBuID);
               }
               rs = stmt.executeQuery();
			final List<Product> resultArrayList = new ArrayList<Product>(rs.getFetchSize());
			while (rs.next())
			{
			    final Product product = new Product(rs.getLong(1));
			    loadInfo(product);
				resultArrayList.add(product);
			}
			return resultArrayList;
		}
		catch(Exception ex)
		{
			// On failure this returns an empty list rather than null, unlike the other finders
			// here.
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return Collections.emptyList();
	}	
  

	/**
	 * return all products of a treatmentCheckScheme
	 * @param treatmentCheckSchemeID
	 * @return ArrayList
	 * @throws ServerArchipelException
	 */
	@Override
	@SuppressWarnings("unchecked")
	public ArrayList getAllProductsPerTreatmentCheckScheme(long treatmentCheckSchemeID, SelectionCriteria sc) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Product product = null;
		ArrayList products = null;
		String sqlStatement = null;

		try
		{
			sqlStatement = "select product.code,\n"
			+"       (select pd.description\n"
			+"          from product_desc pd\n"
			+"         where pd.product_id = product.product_id\n"
			+"           and pd.language_id = ?),\n"
			+"       (select pg.code\n"
			+"          from productgroup pg\n"
			+"         where pg.productgroup_id = product.productgroup_id),\n"
			+"       (select f.code from fabric f where f.fabric_id = product.fabric_id),\n"
			+"       (select wp.code\n"
			+"          from washingprocess wp\n"
			+"         where wp.washingprocess_id = product.washingprocess_id),\n"
			+"       (select pgd.description\n"
			+"          from productgroup_desc pgd\n"
			+"         where pgd.productgroup_id =\n"
			+"               (select pg.productgroup_id\n"
			+"                  from productgroup pg\n"
			+"                 where pg.productgroup_id = product.productgroup_id)\n"
			+"           and pgd.language_id = ?),\n"
			+"       (select fd.description\n"
			+"          from fabric_desc fd\n"
			+"         where fd.fabric_id =\n"
			+"               (select f.fabric_id\n"
			+"                  from fabric f\n"
			+"                 where f.fabric_id = product.fabric_id)\n"
			+"           and fd.language_id = ?),\n"
			+"       (select wpd.description\n"
			+"          from washingprocess_desc wpd\n"
			+"         where wpd.washingprocess_id =\n"
			+"               (select wp.washingprocess_id\n"
			+"                  from washingprocess wp\n"
			+"                 where wp.washingprocess_id = product.washingprocess_id)\n"
			+"           and wpd.language_id = ?),\n"
			+"       product.typeofmerchandise,\n"
			+"       (select s.suppliernumber\n"
			+"          from supplier s\n"
			+"         where s.supplier_id = product.supplier_id),\n"
			+"       (select s.name from supplier s where s.supplier_id = product.supplier_id),\n"
			+"       product.systemuser_id,\n"
			+"\t\t\t\tproduct.timestamp\n"
			+"  from product where product.treatmentcheckscheme_id = ?\n";

			// concatenate the where clause
			String whereClause = getSQLWhere(sc);
			// A null where clause means no extra filter; the binds below are skipped in that case
			// too.
			if(whereClause != null)
			{
				sqlStatement += (" and " + whereClause);
			}

			stmt = con.prepareStatement(sqlStatement);
			// One language ID feeds all four description subqueries, so every description comes
			// back in the session's current language.
			long languageID = getSession().getCurrentLanguage().getID();
			stmt.setLong(1, languageID);
			stmt.setLong(2, languageID);
			stmt.setLong(3, languageID);
			stmt.setLong(4, languageID);
			stmt.setLong(5, treatmentCheckSchemeID);

			if(whereClause != null)
			{
				// Criteria binds start at 6 because placeholders 1 to 5 are the four language IDs
				// and the scheme ID, in the order they appear in the select.
				doBindVariables(6, stmt, sc);
			}

			rs = stmt.executeQuery();

			products = new ArrayList(rs.getFetchSize());
			while(rs.next())
			{
				product = new Product();
				product.setCode(rs.getString(1));
				product.setShortDescription(rs.getString(2));
				product.setProductGroup(new ProductGroup());
				product.getProductGroup().setCode(rs.getString(3));
				product.setFabric(new Fabric());
				product.getFabric().setCode(rs.getString(4));
				product.setWashingProcess(new WashingProcess());
				product.getWashingProcess().setCode(rs.getString(5));
				// Columns 6 to 8 are the product group, fabric and washing process descriptions,
				// stored in these fields by position, so any reordering of the select changes what
				// lands here.
				product.setABCCode(rs.getString(6));
				product.setLegacyProductCode(rs.getString(7));
				product.setSortAddress(rs.getString(8));
				product.setTypeOfMerchandise(rs.getInt(9));
				product.setSupplier(new Supplier());
				// getInt turns a null supplier number into 0.
				product.getSupplier().setSupplierNumber(rs.getInt(10));
				product.getSupplier().setName(rs.getString(11));
				product.setSystemUserID(rs.getLong(12));
				product.setTimestamp(rs.getTimestamp(13));
				products.add(product);
			}
			return products;
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Reached only when the handler returns instead of throwing.
		return null;
	}

	 // maps a property name to its SQL column or sub-select
	public String getDBColumnByPropertyName(String property)
	{
		// Both description properties map to the same localized sub-select built from the session
		// language.
		if(property.equals("description"))
		{
			return getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT",
											  String.valueOf(getSession().getCurrentLanguage().getID()));
		}
		else if(property.equals("code"))
		{
			return "PRODUCT.CODE";
		}
		else if(property.equals("longDescription"))
		{
			return getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT",
											  String.valueOf(getSession().getCurrentLanguage().getID()));
		}
		else if(property.equals("shortDescription"))
		{
			return "PRODUCT.SHORTDESCRIPTION";
		}
		else if(property.equals("autoReplacement"))
		{
			return "PRODUCT.AUTOREPLACEMENT";
		}
		else if(property.equals("garmentSet"))
		{
			return "PRODUCT.GARMENTSET";
		}
		else if(property.equals("active"))
		{
			return "PRODUCT.ACTIVE";
		}
		else if(property.equals("legacyProductCode"))
		{
			return "PRODUCT.LEGACYPRODUCTCODE";
		}
		else if(property.equals("minimumTurnAround"))
		{
			return "PRODUCT.MINIMUMTURNAROUND";
		}
		else if(property.equals("model"))
		{
			return "PRODUCT.MODEL";
		}
		else if(property.equals("occupancyRelated"))
		{
			return "PRODUCT.OCCUPANCYRELATED";
		}
		else if(property.equals("pack"))
		{
			return "PRODUCT.PACK";
		}
		else if(property.equals("packingAmount"))
		{
			return "PRODUCT.PACKINGAMOUNT";
		}
		else if(property.equals("packingSequence"))
		{
			return "PRODUCT.PACKINGSEQUENCE";
		}
		else if(property.equals("recordPassiveStock"))
		{
			return "PRODUCT.RECORDPASSIVESTOCK";
		}
		else if(property.equals("soilCountMethod"))
		{
			return "PRODUCT.SOILCOUNTMETHOD";
		}
		else if(property.equals("specialSize"))
		{
			return "PRODUCT.SPECIALSIZE";
		}
		else if(property.equals("theoreticalWeight"))
		{
			return "PRODUCT.THEORETICALWEIGHT";
		}
		else if(property.equals("typeOfMerchandise"))
		{
			return "PRODUCT.TYPEOFMERCHANDISE";
		}
		else if(property.equals("volumeUnits"))
		{
			return "PRODUCT.VOLUMEUNITS";
		}
		else if(property.equals("parentProduct.code"))
		{
			// Returns a bare alias, so it only works inside a query that joins the parent product
			// as "a".
			return "a.CODE";
		}
		else if(property.equals("parentProduct"))
		{
			return "PRODUCT.PARENTPRODUCT_ID";
		}
		else if(property.equals("invoiceColumn"))
		{
			return "PRODUCT.INVOICECOLUMN";
		}
		else if(property.equals("maxWashes"))
		{
			return "PRODUCT.MAXWASHES";
		}
		else if(property.equals("exchangeMethod"))
		{
			return "PRODUCT.EXCHANGEMETHOD";

		}
		else if(property.equals("squareMeters"))
		{
			return "PRODUCT.SQUAREMETERS";
		}
		else if("language_id".equals(property))
		{
			return "PRODUCT_DESC.LANGUAGE_ID";
		}
		else if("businessunit_id".equals(property))
		{
			return "BUSINESSUNITACTIVITIES.BUSINESSUNIT_ID";
		}
		else if(property.equals("RANKING"))
		{
			return "PRODUCTRANKING.RANKING";
		}
		else if(property.equals("productGroup"))
		{
			return "PRODUCT.PRODUCTGROUP_ID";
		}
		else if("parentproductgroup_id".equals(property))
		{
			return "PARENTPRODUCT.PRODUCTGROUP_ID";
		}
		else if("product_id".equals(property))
		{
			return "PRODUCT.PRODUCT_ID";
		}
		else if(property.equals("uniquePoolItem"))
		{
			return "PRODUCT.UNIQUEPOOLITEM";
		}
		else if(property.equals("putUpType"))
		{
			return "PRODUCT.PUTUPTYPE";
		}
		else if(property.equals("finishingcode"))
		{
			return "FINISHINGCODE.FINISHINGCODE";
		}
		else if(property.equals("fulfillmentgroup"))
		{
			return "PRODUCT.FULFILLMENTGROUP";
		}
		else if(property.equals("misproduct"))
		{
			return "MISPRODUCT.CODE";
		}
		else if(property.equals("benchmarkrelevant"))
		{
			return "PRODUCT.BENCHMARKRELEVANT";
		}
		else if(property.equals("storageLine"))
		{
			// The pdm. columns need a query that joins that table under the alias pdm.
			return "pdm.STORAGELINE";
		}
		else if(property.equals("overFlowLine"))
		{
			return "pdm.OVERFLOWLINE";
		}
		else if(property.equals("overFlowLine2"))
		{
			return "pdm.OVERFLOWLINE2";
		}
		else if(property.equals("cleanLine"))
		{
			return "pdm.CLEANLINE";
		}
		else if(property.equals("amberWeight"))
		{
			return "pdm.AMBERWEIGHT";
		}
		else if(property.equals("redWeight"))
		{
			return "pdm.REDWEIGHT";
		}
		else if(property.equals("overWeight"))
		{
			return "pdm.OVERWEIGHT";
		}
		else if(property.equals("dryProgram"))
		{
			return "pdm.DRYPROGRAM";
		}
		else if(property.equals("maxcartqty"))
		{
			return "PRODUCT.MAXCARTQTY";
		}
		else if(property.equals("optimafactor"))
		{
			return "PRODUCT.OPTIMAFACTOR";

		}
		else if(property.equals("packType"))
		{
			return "PRODUCT.PACKTYPE";

		}
		else if (property.equals("productGroupCode"))
		{
			return  "       (select pg.code\n"
			+"          from productgroup pg\n"
			+"         where pg.productgroup_id = product.productgroup_id)";
		}
		else if(property.equals("fabricCode"))
		{
			return "(select f.code from fabric f where f.fabric_id = product.fabric_id)";
		}
		else if(property.equals("washingProcessCode"))
		{
			return "       (select wp.code\n"
			+"          from washingprocess wp\n"
			+"         where wp.washingprocess_id = product.washingprocess_id)";

		}
		else if(property.equals("productGroupDesc"))
		{
			return "       (select pgd.description\n"
			+ "          from productgroup_desc pgd\n"
			+ "         where pgd.productgroup_id =\n"
			+ "               (select pg.productgroup_id\n"
			+ "                  from productgroup pg\n"
			+ "                 where pg.productgroup_id = product.productgroup_id)\n"
			+ "           and pgd.language_id = "+getSession().getCurrentLanguage().getID()+")";
		}
		else if(property.equals("fabricDesc"))
		{
			return "       (select fd.description\n"
			+ "          from fabric_desc fd\n"
			+ "         where fd.fabric_id =\n"
			+ "               (select f.fabric_id\n"
			+ "                  from fabric f\n"
			+ "                 where f.fabric_id = product.fabric_id)\n"
			+ "           and fd.language_id = "+getSession().getCurrentLanguage().getID()+")";
		}
		else if(property.equals("washingProcessDesc"))
		{
			return "       (select wpd.description\n"
			+ "          from washingprocess_desc wpd\n"
			+ "         where wpd.washingprocess_id =\n"
			+ "               (select wp.washingprocess_id\n"
			+ "                  from washingprocess wp\n"
			+ "                 where wp.washingprocess_id = product.washingprocess_id)\n"
			+ "           and wpd.language_id = "+getSession().getCurrentLanguage().getID()+")";
		}
		else if(property.equals("supplierNumber"))
		{
			return "       (select s.suppliernumber\n"
			+ "          from supplier s\n"
			+ "         where s.supplier_id = product.supplier_id)";
		}
		else if(property.equals("supplierName"))
		{
			return "(select s.name from supplier s where s.supplier_id = product.supplier_id)";
		}
		else if(property.equals("productranking_id"))
		{
			return "PRODUCT.PRODUCTRANKING_ID";
		}
		else if(property.equals("lotnumberrequired"))
		{
			return "PRODUCT.LOTNUMBERREQUIRED";
		}
		else if(property.equals("minApprovalQty"))
		{
			return "PRODUCT.MINAPPROVALQTY";
		}
		else if(property.equals("totalPackWeight"))
		{
			return "PRODUCT.TOTALPACKWEIGHT";
		}
		else if(property.equals("packVolumeUnits"))
		{
			return "PRODUCT.PACKVOLUMTEUNITS";
		}
		else if(property.equals("materialMaintenanceProtection"))
		{
			// Any value other than 1, including null, reads as 'N'.
			return "(case PRODUCT.MATERIALMAINTENANCEPROTECTION\r\n" +  
					"         when 1 then\r\n" +  
					"          'Y'\r\n" +  
					"         else\r\n" +  
					"          'N'\r\n" +  
					"       END)";
		}
		else if(property.equals("customGarmentCharge"))
		{
			return "PRODUCT.CUSTOMGARMENTCHARGE";
		}
		else if(property.equals("cleanRoomBatchPairScan"))
		{
			return "PRODUCT.CLEANROOMBATCHPAIRSCAN";
		}
		else if(property.equals("uhfTagged"))
		{
			return "PRODUCT.UHFTAGGED";
		}
		else if(property.equals("bulkPackingActiveStockType"))
		{
			return "PRODUCT.BULKPACKINGACTIVESTOCKTYPE";
		}
		// Any property not listed fails here rather than yielding a column; matching is
		// case-sensitive, so "ranking" does not match "RANKING".
		throw new IllegalArgumentException("Wrong column property " + property);
	}
}

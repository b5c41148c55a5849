package obvatia.dal.customer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

@Repository
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> implements IPDProductListPerCustomer
{
 
	/** Delegate to find the SizeDefinition for special size * */	
	private IPDSizeDefinition pdSizeDefinition;

    /** Delegate for budget protection */
    private IPDPLPCBudgetProtection pdPLPCBudgetProtection;
    
    
  /**
	 *  getFirstActiveProductListPerCustomer.
	 * <p>
	 * Loads the most recently activated plpc record for customerID, productID,
     * sizeDefinitionID and finishingMethodID that is active today, optionally
     * restricted to the billing method. If none is found and a size is given,
     * the lookup is repeated for the special size.
	 * <P>
	 * the customer id
	 * <p>
	 *  the product id
	 * <p>
	 * the billing method
	 * <p>
	 * the size definition id
	 * <p>
	 * the finishing method id
	 * <p>
	 * the invoice date
     * <p>
     * isPLPCEndDatedAsCustomerInactive
	 * <p>  
	 * The plpc with the above attributes or null.
	 * <p>
	 * @exception ServerArchipelException
	 *  		  sameness of the persistent functions attributes.
	 */
    @Override
    public ProductListPerCustomer getFirstActiveProductListPerCustomer( long customerID, long productID,  int billingMethod, long sizeDefinitonID, long fmID, Date invoiceDate,boolean isPLPCEndDatedAsCustomerInactive ) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            String sqlStatement = "select A.PRODUCTLISTPERCUSTOMER_ID,A.SIZEDEFINITION_ID," +
                    "A.FINISHINGMETHOD_ID,A.BILLINGMETHOD, " +
                    "A.CODEUNIQUELY, A.CUSTOMERRELATED, A.CHANGESPERWEEK, A.INVENTORYBILLINGTYPE, " +
                    "A.ALLOWRETURNTOSTOCK, A.IMAGECARE " +
                    "from PRODUCTLISTPERCUSTOMER A"+(( sizeDefinitonID< 0 )?",SIZEDEFINITION B ":"")+
                    " where A.CUSTOMER_ID = ? "+
		            " and A.PRODUCT_ID = ? "+
		            (( sizeDefinitonID< 0 )? " and A.SIZEDEFINITION_ID = B.SIZEDEFINITION_ID "+
		            " and B.CODE = '*' ":"and A.SIZEDEFINITION_ID = ? ");
            if ( fmID > 0 )
            {
               // substring(7) drops the leading "select " (seven characters including the space)
               // so the index hint can be put right after the keyword; the rest of the statement
               // must keep starting with exactly "select ".
               sqlStatement = 
                   "select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ "+
                   sqlStatement.substring( 7 ) + " and A.FINISHINGMETHOD_ID = ? ";                   
            }
            // With isPLPCEndDatedAsCustomerInactive set, the end date is not checked, so plpcs
            // already end-dated still match as long as they started on or before today; the
            // parameter binding below must skip the same placeholder.
            sqlStatement+=" and A.DATEACTIVE <= ? " + (isPLPCEndDatedAsCustomerInactive?""
                                                       :" and A.DATEINACTIVE >= ? ");
            if ( billingMethod > 0 ){
                sqlStatement+=" and A.BILLINGMETHOD = ? ";
            }
            sqlStatement+=
		         " ORDER BY A.DATEACTIVE desc";

		    stmt = con.prepareStatement(sqlStatement);

		    // Placeholders are bound in the same order as the clauses were appended: customer,
		    // product, size, finishing method, active date, inactive date, billing method. Adding
		    // a clause means adding its bind at the matching position.
		    int i = 1;
		    stmt.setLong( i++, customerID);
		    stmt.setLong( i++, productID);
		    // A size below zero selects the '*' size through the join and binds no size; a size of
		    // exactly zero adds "SIZEDEFINITION_ID = ?" to the SQL but binds nothing here, so
		    // every later placeholder shifts by one.
		    if ( sizeDefinitonID > 0 )
		    {
		       stmt.setLong( i++, sizeDefinitonID );
		    }
		    if ( fmID > 0 )
		    {
		        stmt.setLong( i++, fmID );
		    }
            // Activity is checked against today, not against invoiceDate; invoiceDate only decides
            // whether delivery days and budget protection are loaded.
            stmt.setDate( i++, new java.sql.Date( System.currentTimeMillis() ) );
            if ( ! isPLPCEndDatedAsCustomerInactive ) 
            {
             stmt.setDate( i++, new java.sql.Date( System.currentTimeMillis() ) );
            }
            if ( billingMethod > 0 ){
               stmt.setInt( i++, billingMethod );
            }
		    rs = stmt.executeQuery();

		    // Only the first row is used; with the order by DATEACTIVE desc that is the most
		    // recently activated match.
		    if ( rs.next() ){
                // Column indexes follow the select list: id, size, finishing method, billing
                // method, the three Y/N flags, inventory billing type, return to stock, image
                // care.
                i=1;
                ProductListPerCustomer plpc= new ProductListPerCustomer(rs.getLong(i++ ) );
                plpc.setCustomer(  new Customer( customerID ) );
                plpc.setProduct( new Product( productID ) );
                plpc.setSizeDefinition( new SizeDefinition( rs.getLong(i++ ) ) );
                plpc.setFinishingMethod( new FinishingMethod( rs.getLong( i++ ) ) );
                plpc.setBillingMethod(  rs.getInt( i++ ) );
                // Anything other than exactly "Y", including null, gives false.
                plpc.setCodeUniquely("Y".equals(rs.getString( i++ ))?true:false);
                plpc.setCustomerRelated("Y".equals(rs.getString( i++ ))?true:false);
                plpc.setChangesPerWeek("Y".equals(rs.getString( i++ ))?true:false);
                plpc.setInventoryBillingType( rs.getInt( i++ ) );
                plpc.setAllowReturnToStock( rs.getInt( i++ ) );
                plpc.setImageCare( rs.getInt( i ) );
                if ( plpc != null && invoiceDate != null )
                {
                  plpc.setDeliveryDays( loadActiveDeliveryDays( Transaction.getConnection(), plpc.getID(),  invoiceDate, customerID, productID, plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID() ) );
                }
                if ( invoiceDate != null && hasBudgetProtection() )
                {
                  plpc.setPlpcBudgetProtection( pdPLPCBudgetProtection.getPLPCBudgetProtection( plpc.getID() ) );                
                }
		        return plpc;
			} 
            else
            {
		            // A size of zero or below has already been looked up as the special size, so
		            // only a positive size gets the second pass.
		            if ( sizeDefinitonID <= 0 )
		            {
		                return null;
		            }
		            else {
		                // The first statement and result set are closed before both variables are
		                // reassigned, because the finally block only closes the last ones.
		                DbUtils.close( stmt );
		                DbUtils.close( rs );
		            }

		            // This fallback select has one column fewer than the first, so
		            // allowReturnToStock is never set on a plpc found for the special size, and
		            // IMAGECARE is read from the ninth column.
		            sqlStatement = "select A.PRODUCTLISTPERCUSTOMER_ID,A.SIZEDEFINITION_ID,A.FINISHINGMETHOD_ID,A.BILLINGMETHOD, "+
		                             "A.CODEUNIQUELY, A.CUSTOMERRELATED, A.CHANGESPERWEEK, A.INVENTORYBILLINGTYPE, A.IMAGECARE "+  // this select has no A.ALLOWRETURNTOSTOCK
		                             "from PRODUCTLISTPERCUSTOMER A "+
		                             " where A.CUSTOMER_ID = ? "+
				      		    	 " and A.PRODUCT_ID = ? "+
		                             " and A.SIZEDEFINITION_ID = ? ";
				   
				   if ( fmID > 0 )
				   {
		              sqlStatement = 
		                   "select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ "+
		                   sqlStatement.substring( 7 ) + " and A.FINISHINGMETHOD_ID = ? ";
				   }

		           sqlStatement +=
			    	 " and A.DATEACTIVE <= ? "+
                      (isPLPCEndDatedAsCustomerInactive?"":
                       " and A.DATEINACTIVE >= ? ") +
		             (( billingMethod > 0 )?" and A.BILLINGMETHOD = ? ":"")+
		         	 " ORDER BY A.DATEACTIVE desc";

			        stmt = con.prepareStatement(sqlStatement);

                    i = 1;
			        stmt.setLong( i++, customerID);
			        stmt.setLong( i++, productID);
			        // The special size replaces the caller's size here, so the returned plpc
			        // carries the special size id, not the one asked for.
			        stmt.setLong( i++, getSpecialSizeID() );
			        if ( fmID > 0 )
			        {
			         	stmt.setLong( i++, fmID );
			        }
			        stmt.setDate( i++, new java.sql.Date( System.currentTimeMillis() ) );
                    if (!isPLPCEndDatedAsCustomerInactive)
                    {
                        stmt.setDate( i++, new java.sql.Date( System.currentTimeMillis() ) );
                    }
                    if ( billingMethod > 0 )
			        {
			        	stmt.setInt( i++, billingMethod );
			        }
			        rs = stmt.executeQuery();

			        if ( ! rs.next() )
			        {
				    	return null;
			        }
                    i = 1;
                    ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(i++) );
                    plpc.setCustomer(  new Customer( customerID ) );
                    plpc.setProduct( new Product( productID ) );
                    plpc.setSizeDefinition( new SizeDefinition( rs.getLong( i++ ) ) );
                    plpc.setFinishingMethod( new FinishingMethod( rs.getLong( i++ ) ) );
                    plpc.setBillingMethod(  rs.getInt( i++ ) );
                    plpc.setCodeUniquely("Y".equals(rs.getString( i++ ))?true:false);
                    plpc.setCustomerRelated("Y".equals(rs.getString( i++ ))?true:false);
                    plpc.setChangesPerWeek("Y".equals(rs.getString( i++ ))?true:false);
                    plpc.setInventoryBillingType( rs.getInt( i++ ) );
                    plpc.setImageCare( rs.getInt( i ) );
                    if ( plpc != null && invoiceDate != null )
                    {
                        plpc.setDeliveryDays( loadActiveDeliveryDays( Transaction.getConnection(), plpc.getID(), invoiceDate, customerID, productID, plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID() ) );
                    }
                    if ( invoiceDate != null &&  hasBudgetProtection() )
                    {
                      plpc.setPlpcBudgetProtection( pdPLPCBudgetProtection.getPLPCBudgetProtection( plpc.getID() ) );                
                    }
				    return plpc;
            }
		} catch( SQLException sqle )
		{
			 // The handler is expected to throw; if it returns, the caller gets null just as when
			 // nothing was found.
			 ExceptionHandlerServer.handle( sqle );
		 return null;
		}  finally{
            DbUtils.close( rs, stmt );
        }
	}

	

  /**
	 * isEANNumberUnique.
	 * <p>
	 * Checks that no other plpc of the customer uses the given EAN number.
	 * @exception ServerArchipelException
	 */
  
	@Override
	public boolean isEANNumberUnique( long customerID, long productListPerCustomerID, long eanNumber ) throws ServerArchipelException
	{
	     Connection con = Transaction.getConnection();
		 PreparedStatement stmt = null;
		 ResultSet rs = null;
		 String sqlStatement = null;
		 try
		 {
		 	// The plpc itself is excluded by id, so re-saving a plpc with its own EAN number still
		 	// counts as unique.
		 	sqlStatement = "select count(*)" + 
		 					" from PRODUCTLISTPERCUSTOMER"+
		 					" where CUSTOMER_ID = ?" +
		 					" and PRODUCTLISTPERCUSTOMER_ID != ?" +
		 					" and EANNUMBER = ?";
		  stmt = con.prepareStatement(sqlStatement);
		  stmt.setLong( 1, customerID );
		  stmt.setLong( 2, productListPerCustomerID );
		  stmt.setLong( 3, eanNumber );
		  rs = stmt.executeQuery();
		  if( rs.next() )
		  {
		  	return( rs.getInt( 1 ) == 0 );
		  }
		  else {
            // A count query always returns one row, so this branch only guards against an
            // unexpected driver result.
            throw new ExhaustedResultSetException( getResourceBundle().getString( "No_data_found" ) );
		  }
		 } catch ( Exception e ) {
		  ExceptionHandlerServer.handle( e );
		  return false;
		 } finally{
            DbUtils.close( rs, stmt );
        }
	}

    /**
     * Get the first possible FinishingMethod for customerID, productID
     * and the special size, valid on the given date with billingmethod.
     * 
     * 
     * @param customerID to check
     * @param productID to check
     * @param date the date for which the plpc must be valid
     * @return the finishing method id or -1
     * @exception ServerArchipelException
     *  		  sameness of the persistent functions attributes.
     */
    @Override
    public long getFirstFinishingMethodForProduct( long customerID, long productID, Date date,  int billingMethod, boolean maxInventory ) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
          // The trailing "and " must be followed by one of the inventory billing conditions below,
          // or the statement is invalid.
          String sqlStatement =   "select PLPC.FINISHINGMETHOD_ID"+
				         " from PRODUCTLISTPERCUSTOMER PLPC, FINISHINGMETHOD FM where PLPC.CUSTOMER_ID = ?"+
		                 " and PLPC.PRODUCT_ID = ? "+
				         "and PLPC.SIZEDEFINITION_ID = ? "+
		                 "and PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID "+
				    	 "and PLPC.DATEACTIVE <= ? "+
				    	 "and PLPC.DATEINACTIVE >= ? and PLPC.BILLINGMETHOD = ? and ";
          if ( maxInventory )
          {
              // maxInventory selects only plpcs with inventory billing type 2; otherwise every
              // other type.
              sqlStatement += "PLPC.INVENTORYBILLINGTYPE = 2 ";
          }
          else 
          {
              sqlStatement += "PLPC.INVENTORYBILLINGTYPE <> 2 ";
          }
          // Ordering by finishing method code makes "first" the lowest code, so the result does
          // not depend on row order.
          sqlStatement += "order by FM.CODE";
		    stmt = con.prepareStatement(sqlStatement);

		    stmt.setLong( 1, customerID);
		    stmt.setLong( 2, productID);
            stmt.setLong( 3, getSpecialSizeID() );
		    // The same date is bound to both date limits, so the plpc must be active on that day
		    // inclusive.
		    stmt.setDate( 4, date );
		    stmt.setDate( 5, date );
		    stmt.setInt( 6, billingMethod );
		    rs = stmt.executeQuery();

		    
		    if ( ! rs.next() )
		    {
			   return -1;
		    }
            return rs.getLong(1);
		} catch( SQLException sqle ){
			 ExceptionHandlerServer.handle( sqle );
		 return -1;
		} finally
        {
            DbUtils.close( rs, stmt );
        }
	}    	
    /**
     * Get the finishing method from a valid plpc for customerID, productID,
     * sizeID and finishingMethodID. If such a plpc exists, finishingMethodID
     * is returned; otherwise the finishing method of the first plpc valid now
     * for the size, or else for the special size. If no such plpc exists -1 is returned.
     * 
     * @param customerID to check
     * @param productID to check
     * @param sizeId the size definition
     * @param finishingMethodId the id of the finishingMethod
     * @return the finishing method id or -1
     * @exception ServerArchipelException
     *  		  sameness of the persistent functions attributes.
     */
    @Override
    public long getFinishingMethodForProductSizeFM( long customerID, long productID, long sizeId, long finishingMethodId ) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try{
          ProductListPerCustomer plpc = new ProductListPerCustomer(0);
          plpc.setCustomer( new Customer( customerID ));
          plpc.setProduct( new Product( productID ));
          plpc.setSizeDefinition( new SizeDefinition( sizeId ));
          plpc.setFinishingMethod( new FinishingMethod( finishingMethodId ));
          // A result of 2 from existsProductListPerCustomer is taken to mean a matching plpc
          // exists, in which case the given finishing method is kept.
          int isPLPC =  existsProductListPerCustomer( plpc, false, true );
          if ( isPLPC == 2 )
          {
              return   finishingMethodId;
          }
          // The finishing method filter is never added; finishingMethodId only decides whether
          // results are ordered by finishing method code, and a value of -1 leaves the order
          // unspecified.
          String sqlStatement =  "select plpc.PRODUCTLISTPERCUSTOMER_ID, plpc.FINISHINGMETHOD_ID " + 
              "from PRODUCTLISTPERCUSTOMER plpc "+(( finishingMethodId != -1 )?", FINISHINGMETHOD fm ":"")+
              "where plpc.CUSTOMER_ID = ? and plpc.PRODUCT_ID = ? and plpc.SIZEDEFINITION_ID = ? "+
                    (( finishingMethodId != -1 )? "and plpc.FINISHINGMETHOD_ID = fm.FINISHINGMETHOD_ID ":"")+
                    "and ? between plpc.DATEACTIVE and plpc.DATEINACTIVE "+
               (( finishingMethodId != -1 )?"order by fm.CODE ":"");
		    stmt = con.prepareStatement(sqlStatement);

		    stmt.setLong( 1, customerID);
		    stmt.setLong( 2, productID);
            stmt.setLong( 3, sizeId );
		    // The timestamp includes the time of day, so a DATEINACTIVE stored as a bare date may
		    // already lie before it on its last day.
		    stmt.setTimestamp( 4, new Timestamp( System.currentTimeMillis() ) );
		    rs = stmt.executeQuery();

		    
            if ( ! rs.next() )
            {
				// fall back to the special size
			    stmt.setLong( 1, customerID);
			    stmt.setLong( 2, productID);
                stmt.setLong( 3, getSpecialSizeID() );
			    stmt.setTimestamp( 4, new Timestamp( System.currentTimeMillis() ) );
			    // The first result set is replaced without being closed; only this second one is
			    // closed in finally.
			    rs = stmt.executeQuery();
			    if ( ! rs.next() )
			    {
			    	return -1;
			    }
            }
			// Column 2 is the finishing method id, not the plpc id.
			return rs.getLong( 2 );
		} catch( SQLException sqle ){
			 ExceptionHandlerServer.handle( sqle );
		 return -1;
		} finally{
            DbUtils.close( rs, stmt );
        }
	}    	
    
  
	
    
	/**
   * getMostRecentInactivePLPC
   * Returns the id of the most recently inactivated plpc for customer, product,
   * size and finishing method, provided no plpc for the same size or the
   * special size is active on the given date; -1 otherwise.
	 * @exception ServerArchipelException
	 */
  
	@Override
	public long getMostRecentInactivePLPC( long customerID, long productID, long sizeID, long finMethID, Date date ) throws ServerArchipelException
	{
	     Connection con = Transaction.getConnection();
		 PreparedStatement stmt = null;
		 ResultSet rs = null;
		 try
		 {
		 	// Returns an ended plpc only when no plpc for the same finishing method, with the same
		 	// size or the special size, covers the date; otherwise -1 even if ended ones exist.
		 	String sqlStatement = 
		 		"select p.productlistpercustomer_id "+
			 	"\tfrom productlistpercustomer p "+
				"\twhere p.customer_id = ? and "+
				"\t\t\t\tp.product_id = ? and "+
				"\t\t\t\tp.sizedefinition_id = ? and "+
				"\t\t\t\tp.finishingmethod_id = ? and "+
				"\t\t\t\tp.dateinactive < ? and "+
				"       not exists (select pp.productlistpercustomer_id from productlistpercustomer pp "+
				"\t\t\t\t\t\t\t\t\t\twhere pp.customer_id = p.customer_id and "+
				"\t\t\t\t\t\t\t\t\t\t\t\t\tpp.product_id = p.product_id and "+
				"\t\t\t\t\t\t\t\t\t\t\t\t\t(pp.sizedefinition_id = p.sizedefinition_id or pp.sizedefinition_id = ?) and "+
				"\t\t\t\t\t\t\t\t\t\t\t\t\tpp.finishingmethod_id = p.finishingmethod_id and "+
				"\t\t\t\t\t\t\t\t\t\t\t\t\t? between pp.dateactive and pp.dateinactive "+
				") "+
				"\torder by p.dateinactive desc";
		  stmt = con.prepareStatement(sqlStatement);
		  stmt.setLong( 1, customerID );
		  stmt.setLong( 2, productID );
		  stmt.setLong( 3, sizeID );
		  stmt.setLong( 4, finMethID );
		  stmt.setDate( 5, date );
		  // Placeholders 6 and 7 belong to the not exists subquery: the special size and the date
		  // it must not be active on.
		  stmt.setLong( 6, getSpecialSizeID() );
		  stmt.setDate( 7, date );
		  rs = stmt.executeQuery();
		  if( ! rs.next() )
		  {
		  	return -1;
		  }
		  return rs.getLong( 1 );
		  
		 } catch ( SQLException sqle ) {
		  ExceptionHandlerServer.handle( sqle );
		  return -1;
		 } finally{
            DbUtils.close( rs, stmt );
        }
	}
	

	
	/**
	 *  extstsProductListPerCustomer. Test the existence.
	 * 
	 * <P>
	 * @exception ServerArchipelException
	 *  		  amount handler exceptions of the persistent functions.
	 */
	@Override
	public boolean extstsProductListPerCustomer( long customerID, long productID ) throws ServerArchipelException
	{
		 Connection con = Transaction.getConnection();
		 PreparedStatement stmt = null;
		 ResultSet rs = null;
		 try
		 {
		  String sqlStatement = "select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? ";
		  stmt = con.prepareStatement(sqlStatement);
		  stmt.setLong( 1, customerID);
		  stmt.setLong( 2, productID);
		  rs = stmt.executeQuery();

		  
		  // Existence regardless of size, finishing method or dates; ended plpcs count too.
		  return rs.next();
		 } catch( SQLException sqle ){
			 ExceptionHandlerServer.handle( sqle );
		 return false;
		 } finally{
            DbUtils.close( rs, stmt );
        }
	}
    
	/**
	 *  extstsProductListPerCustomer. Test the existence.
     * Returns true if exists or size '*' exists.
     * 
	 * <P>
	 * @exception ServerArchipelException
	 *  		  amount handler exceptions of the persistent functions.
     * @return true if exists or size '*' exists.
	 */
	@Override
	public boolean extstsProductListPerCustomer( long customerID, long productID, long sizeDefinitionID ) throws ServerArchipelException
	{
		 Connection con = Transaction.getConnection();
		 PreparedStatement stmt = null;
		 ResultSet rs = null;
		 try
		 {
		  String sqlStatement = "select PRODUCTLISTPERCUSTOMER_ID " +
                  "from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? "+
		                        "and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? ";
		  stmt = con.prepareStatement(sqlStatement);
		  stmt.setLong( 1, customerID);
		  stmt.setLong( 2, productID);
		  stmt.setLong( 3, sizeDefinitionID);
		  rs = stmt.executeQuery();

		  // The exact size is tried first; the special size is only queried when no plpc has that
		  // size, and dates are ignored in both.
		  if ( rs.next())
          {
              return true;
          }
          else
          {
              // The result set is closed here because it is replaced below, and finally only
              // closes the last one.
              rs.close();
          }

          stmt.setLong( 1, customerID);
          stmt.setLong( 2, productID);
          stmt.setLong( 3, getSpecialSizeID());

          rs = stmt.executeQuery();

          if ( rs.next())
		  {
		  	return true;
		  }
		  else
		  {
		  	return false;
		  }
		 } catch( SQLException sqle ){
			 ExceptionHandlerServer.handle( sqle );
		 return false;
		 } finally{
            DbUtils.close( rs, stmt );
        }
	}
    
	/**
	 *  extstsProductListPerCustomer. Test the existence.
     * 
	 * <P>
	 * @exception ServerArchipelException
	 *  		  amount handler exceptions of the persistent functions.
	 */
	@Override
	public boolean extstsProductListPerCustomer( long customerID, long productID, long sizeDefinitionID,
            long finishingMethodID ) throws ServerArchipelException
	{
		 Connection con = Transaction.getConnection();
		 PreparedStatement stmt = null;
		 ResultSet rs = null;
		 try{
		 	String sqlStatement = "select PRODUCTLISTPERCUSTOMER_ID " +
                                  "  from PRODUCTLISTPERCUSTOMER "+
		                          " where CUSTOMER_ID = ? and "+
					              "       PRODUCT_ID = ? and "+
					              "       SIZEDEFINITION_ID = ? and "+
					              "       FINISHINGMETHOD_ID = ? ";
		  stmt = con.prepareStatement(sqlStatement);
		  stmt.setLong( 1, customerID);
		  stmt.setLong( 2, productID);
		  stmt.setLong( 3, sizeDefinitionID);
		  stmt.setLong( 4, finishingMethodID);
		  rs = stmt.executeQuery();

		  // Exact match on all four ids, with no date check and no special size fallback.
		  return rs.next();
		 } catch( SQLException sqle ){
			 ExceptionHandlerServer.handle( sqle );
		 return false;
		 } finally{
            DbUtils.close( rs, stmt );
        }
	}

    /** In case the plpcID is > 0 the plpc is looked up by its id. 
     * Otherwise it is looked up by its attributes, optionally also for size '*'.
     * check if the PLPC attributes exists as a PLPC and returns the plpc.
	 * <P>
	 * @param plpcID
	 * @param customerID
	 * @param productID
	 * @param sizeDefinitionID
     * @param finishingmethod_id
     * @param dateActive
     * @param alsoSizeStar if true size '*' is accepted as well
	 * @return the validated plpc
	 * @exception ServerArchipelException
	 *  		  amount handler exceptions of the persistent functions.
	 */
    @Override
    public ProductListPerCustomer isInProductListPerCustomer(long plpcID, long customerID, long productID, long sizeDefinitionID, 
                   long finishingmethod_id, Date dateActive,   boolean alsoSizeStar)
		  throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
            ProductListPerCustomer plpc = new ProductListPerCustomer( plpcID );
			String sqlStatement;
            // A positive plpcID makes the lookup by id only; customer, product, size, finishing
            // method, date and alsoSizeStar are then ignored.
            if ( plpcID > 0 )
            {
                sqlStatement = "select PRODUCTLISTPERCUSTOMER_ID, DATEACTIVE, DATEINACTIVE " +
                                "from PRODUCTLISTPERCUSTOMER "+
                                " where PRODUCTLISTPERCUSTOMER_ID = ?  "; 
            }
            else
            {
                sqlStatement = "select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ " +
                    "PRODUCTLISTPERCUSTOMER_ID, DATEACTIVE, DATEINACTIVE " +
                    "from PRODUCTLISTPERCUSTOMER "+
                    " where CUSTOMER_ID = ? and PRODUCT_ID = ? and "+
                    "(SIZEDEFINITION_ID = ? "+
                    ((alsoSizeStar)?"or SIZEDEFINITION_ID = ?)":" )")+
                    " AND (DATEACTIVE <= ?  and  DateInactive >= ? ) "+
                    "AND FINISHINGMETHOD_ID = ?";
            }

			stmt = con.prepareStatement(sqlStatement);
		    // The size star id is fetched even for lookups by id, where it is not bound.
		    long sizeStarID = pdSizeDefinition.getSizeStarID();
            int idx = 1;
            if ( plpcID > 0 )
            {
                stmt.setLong( idx++, plpcID);
            }
            else
            {
                stmt.setLong( idx++, customerID);
                stmt.setLong( idx++, productID);
                stmt.setLong( idx++, sizeDefinitionID);
                if ( alsoSizeStar ){
                    stmt.setLong(idx++, sizeStarID);
                }
                stmt.setDate( idx++, dateActive );
                stmt.setDate( idx++, dateActive );
                stmt.setLong( idx++, finishingmethod_id );
                
            }
               
		    rs = stmt.executeQuery();
            // resolution problem: if there are multiple dates, we 
            // just pick the first....
		    if (!rs.next()){
               return null;
            }
            else 
            {
                // The plpc created with plpcID gets the id of the row found; on a miss null is
                // returned and that object is dropped.
                plpc.setID( rs.getLong(1) );
                plpc.setDateActive( rs.getDate(2));
                plpc.setDateInactive( rs.getDate(3));
			    return plpc;
            }
		} catch( SQLException sqle ){
			 ExceptionHandlerServer.handle( sqle );
		 return null;
		} finally{
            DbUtils.close( rs, stmt );
        }
    }
}

package obvatia.dal.customer;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.PLPCBM6;
import obvatia.bl.contract.ContractProduct;
import obvatia.bl.contract.ContractProductBilling;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.bm6.IPDPLPCBM6;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDProductListPerCustomer extends PersistenceDelegate <ProductListPerCustomer> implements IPDProductListPerCustomer {

	private IPDPLPCBM6 pdPLPCbm6;

	@Override
	public long existsPlpcForContractProduct (long contractProductID, long customerID, Date dateActive)
		throws ServerArchipelException {
		
		Connection con = Transaction.getConnection ();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			
			String sqlStatement = 
				    "select PLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" + 
				    "  from PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCT CP\r\n" + 
				    " where PLPC.CUSTOMER_ID = ?\r\n" + 
				    "   and CP.CONTRACTPRODUCT_ID = ?\r\n" + 
				    "   and CP.PRODUCT_ID = PLPC.PRODUCT_ID\r\n" + 
				    "   and (CP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID or\r\n" + 
				    "       PLPC.SIZEDEFINITION_ID =\r\n" + 
				    "       (select SD.SIZEDEFINITION_ID\r\n" + 
				    "           from SIZEDEFINITION SD\r\n" + 
				    "          where SD.CODE = '*'))" + 
				"   and CP.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\r\n" + 
				    "   and PLPC.DATEACTIVE <= ?\r\n" + 
				    "   and PLPC.DATEINACTIVE > ?";
			
			stmt = con.prepareStatement (sqlStatement);
			int index = 1;
			stmt.setLong (index++, customerID);
			stmt.setLong (index++, contractProductID);
			stmt.setDate (index++, dateActive);
			stmt.setDate (index++, dateActive);
			rs = stmt.executeQuery ();
			
			// -1 means no active row for the customer, product, size and finishing method on that
			// date; if several match (exact size and wildcard), only the first returned row's id
			// is used, in no fixed order.
			if (!rs.next ()) {
				return -1;
			}
			
			return rs.getLong (1);
			
		} catch (SQLException sqe) {
			ExceptionHandlerServer.handle (sqe);
		} finally {
			DbUtils.close (rs, stmt);
		}
		
		// Reached only when the SQL error is handled without rethrowing, so callers see the same
		// -1 as for "not found".
		return -1;
	}
	
	@Override
	public ProductListPerCustomer getPLPCIfActive (long plpcID, Date dateActive)
		throws ServerArchipelException {
		
		Connection con = Transaction.getConnection ();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ProductListPerCustomer plpc = null;
		// Whether the PLPCBM6 join and its extra trailing column are added depends on this flag,
		// so the select text and the reading loop below must agree on it.
		boolean hasBillingMethod6 = hasBillingMethod6 ();
		
		try {
			
			String sqlStatement = 
				" select " + 
				"\t PLPC.PRODUCTLISTPERCUSTOMER_ID," + 
				"\t PLPC.PRODUCT_ID," + 
				"\t PLPC.SIZEDEFINITION_ID," + 
				"\t PLPC.FINISHINGMETHOD_ID," + 
				"\t PLPC.BILLINGMETHOD," + 
				"\t PLPC.CUSTOMER_ID," + 
				"\t PLPC.CHANGESPERWEEK," + 
				"\t PLPC.RENTPRICEPERFREQUENCY," + 
				"\t PLPC.PRICEUSAGE," + 
				"  PLPC.DATEACTIVE," + 
				"  PLPC.AUTOMATICSALES," + 
				"  PLPC.MINIMUMTURNAROUND," + 
				"  PLPC.SRCMETHOD," + 
				"  PLPC.SRCPERCENTAGESOILCOUNT," + 
				"  PLPC.SRCPERCENTAGEINVENTORY," + 
				"  PLPC.SRCPERCENTAGEBILLEDQTY," + 
				"  PLPC.LOCATION," + 
				"  PLPC.SEASONTYPE_ID," + 
				"  PLPC.DATEINACTIVE," + 
				"   PLPC.GAINREASON_ID," + 
				"   PLPC.CHARGEWASHESONLYFORCOG " + 
				 ( hasBillingMethod6 ? "  ,BM6.PRODUCTLISTPERCUSTOMER_ID " : "" ) + 
				" from PRODUCTLISTPERCUSTOMER PLPC " + 
		         ( hasBillingMethod6 ? " left outer join PLPCBM6 BM6 on BM6.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID " : "" ) + 
				" where PLPC.PRODUCTLISTPERCUSTOMER_ID = ?" +
				" and PLPC.DATEACTIVE <= ?" +
				" and PLPC.DATEINACTIVE > ?";
			
			stmt = con.prepareStatement (sqlStatement);
			int index = 1;
			stmt.setLong (index++, plpcID);
			stmt.setDate (index++, dateActive);
			stmt.setDate (index++, dateActive);
			
			rs = stmt.executeQuery ();
			
			if ( rs.next () ) {
				
				// Columns are read by position in select order, so reordering or inserting a
				// select column requires the same change here.
				index = 1;
				
				plpc = new ProductListPerCustomer (rs.getLong (index++));
				
				plpc.setProduct (new Product (rs.getLong (index++)));
				
				plpc.setSizeDefinition (new SizeDefinition (rs.getLong (index++)));
				
				plpc.setFinishingMethod (new FinishingMethod (rs.getLong (index++)));
				
				plpc.setBillingMethod (rs.getInt (index++));
				
				plpc.setCustomer (new Customer (rs.getLong (index++)));
				
				// Y/N flag columns map to true only for exactly "Y"; null or any other value gives
				// false.
				plpc.setChangesPerWeek ( "Y".equals (rs.getString (index++)) );
				
				plpc.setRentPriceFrequency ("Y".equals (rs.getString (index++)));
				
				plpc.setPriceUsage (rs.getInt (index++));
				
				plpc.setDateActive (rs.getDate (index++));
				
				plpc.setAutomaticSales ("Y".equals (rs.getString (index++)));
				
				plpc.setMinimumTurnAround (rs.getDouble (index++));
				
				plpc.setSrcMethod (rs.getInt (index++));
				
				plpc.setSrcPercentageSoilCount (rs.getFloat (index++));
				
				plpc.setSrcPercentageInventory (rs.getFloat (index++));
				
				plpc.setSrcPercentageBilledQty (rs.getFloat (index++));
				
				plpc.setLocation (rs.getString (index++));
				
				long seasonID = rs.getLong (index++);
				
				// getLong returns 0 for SQL NULL, so wasNull distinguishes "no season" from an id
				// of 0.
				if (rs.wasNull ()) {
					plpc.setSeasonType (null);
				} else {
					plpc.setSeasonType (new SeasonType (seasonID));
				}
				
				plpc.setDateInactive (rs.getDate (index++));
				
				long gainLostReasonID = rs.getLong (index++);
				
				if (rs.wasNull ()) {
					plpc.setGainReason (null);
				} else {
					plpc.setGainReason (new GainLostReason (gainLostReasonID));
				}
				
				plpc.setChargeWashesOnlyForCOG (rs.getInt (index++));
				
				if ( hasBillingMethod6 ) {
					int plpcBM6Id = rs.getInt (index++);
					
					// The left outer join yields NULL when no PLPCBM6 row exists; only then is the
					// BM6 object left unset instead of being loaded.
					if ( rs.wasNull () ) {
						plpc.setPlpcBM6 (null);
					}
					else {
						plpc.setPlpcBM6 ( new PLPCBM6 (plpcBM6Id)  );
						// The BM6 detail is loaded by a second query for each hit, inside the same
						// transaction connection.
						pdPLPCbm6.load ( plpc.getPlpcBM6 () );
					}
				}
			}
		} catch ( SQLException sqe ) {
			ExceptionHandlerServer.handle (sqe);
		} finally {
			DbUtils.close (rs, stmt);
		}
		
		// Null when no row is active on that date, or when the SQL error was handled without
		// rethrowing.
		return plpc;
	}
	
	/**
	 * Only the fields listed in the set clause are written; all other PLPC columns keep their
	 * stored values.
	 */
	@Override
	public void updatePLPCForModifyBillingTransaction( ProductListPerCustomer plpc )
	  throws ServerArchipelException { 
     
	 	  	Connection con = Transaction.getConnection ();
		    PreparedStatement stmt = null;
		    String sqlStatement    = null;

		   	try {
			
			     sqlStatement = "update PRODUCTLISTPERCUSTOMER PLPC " + 
                                " set PLPC.DATEACTIVE             = ?," + 
                                "     PLPC.MINIMUMTURNAROUND      = ?," + 
                                "     PLPC.SRCPERCENTAGESOILCOUNT = ?," +         
                                "     PLPC.SRCPERCENTAGEINVENTORY = ?," + 
                                "     PLPC.SRCPERCENTAGEBILLEDQTY = ?," +                  
                                "     PLPC.GAINREASON_ID          = ?," +                                 
                                "     PLPC.SYSTEMUSER_ID          = ?," +
                                "     PLPC.TIMESTAMP              = ?" + 
                                " where PLPC.PRODUCTLISTPERCUSTOMER_ID = ?" ; 
                                		
			     stmt = con.prepareStatement (sqlStatement);
		 
			     int index = 1;
			     stmt.setDate(index++, plpc.getDateActive() );    
			     stmt.setDouble (index++, plpc.getMinimumTurnAround ());	 
			     stmt.setFloat(index++, plpc.getSrcPercentageSoilCount());
                 stmt.setFloat(index++, plpc.getSrcPercentageInventory());  
		         stmt.setFloat(index++, plpc.getSrcPercentageBilledQty());
                 
                 // A missing gain reason clears the column to NULL instead of leaving the previous
                 // value.
                 if(plpc.getGainReason() != null) {
                	stmt.setLong(index++, plpc.getGainReason().getID());
                 }else{
                	stmt.setNull(index++, Types.NUMERIC);
                 }
                       
			     stmt.setLong (index++, getSysUserID ());
			     // The audit timestamp is the application server's clock, not the database's.
			     stmt.setTimestamp (index++, new Timestamp (System.currentTimeMillis ()));
			     stmt.setLong (index++, plpc.getID ());
                              
			     stmt.executeUpdate ();
			
		   } catch ( SQLException se ) {
			    ExceptionHandlerServer.handle (se);
		   } finally {
			   DbUtils.close( stmt );
		   }
           
    }
	
	@Override
	public ProductListPerCustomer getPlpcForContractProduct ( long contractProductID, 
			                                                  long customerID,
			                                                  Date   dateActive)
			           throws ServerArchipelException { 
        
		Connection con = Transaction.getConnection ();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ProductListPerCustomer plpc = null;
		
		boolean hasBillingMethod6 = hasBillingMethod6 ();
		
	    try {
			
			String sqlStatement = 
				" select PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.PRODUCT_ID, PLPC.SIZEDEFINITION_ID,"+ 
				" PLPC.FINISHINGMETHOD_ID, PLPC.LOCATION, PLPC.SEASONTYPE_ID, PLPC.DATEINACTIVE "+
				 ( hasBillingMethod6 ? "  ,BM6.PRODUCTLISTPERCUSTOMER_ID " : "" ) +
				" from CONTRACTPRODUCT CP, PRODUCTLISTPERCUSTOMER PLPC" +
				  ( hasBillingMethod6 ? " left outer join PLPCBM6 BM6 on BM6.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID " : "" ) +
				" where CP.CONTRACTPRODUCT_ID = ? and CP.PRODUCT_ID = PLPC.PRODUCT_ID\r\n"+
				" and CP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\r\n"+
				" and CP.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\r\n"+
				" and PLPC.CUSTOMER_ID = ? and PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE > ?"; 
			
			stmt = con.prepareStatement (sqlStatement);
			int index = 1;
			stmt.setLong (index++, contractProductID);
			stmt.setLong (index++, customerID);
			stmt.setDate (index++, dateActive);
			stmt.setDate (index++, dateActive);
			
			rs = stmt.executeQuery ();
			
			// If several rows match, only the first returned one is mapped.
			if ( rs.next () ) {
				index = 1; 
				  plpc = new ProductListPerCustomer (rs.getLong (index++));					
				  plpc.setProduct (new Product (rs.getLong (index++)));
				  plpc.setSizeDefinition (new SizeDefinition (rs.getLong (index++)));
				  plpc.setFinishingMethod (new FinishingMethod (rs.getLong (index++)));				  					
				  plpc.setLocation( rs.getString( index++ ) );
				
				long seasonID = rs.getLong( index++ );
				
				if (rs.wasNull ()) {
					plpc.setSeasonType (null);
				} else {
					plpc.setSeasonType (new SeasonType (seasonID));
				}
				
				  plpc.setDateInactive( rs.getDate( index++ ) );
				
				if ( hasBillingMethod6 ) {
					// Unlike getPLPCIfActive, index is not advanced here because the BM6 id is the
					// last column read; any column added after it must also advance index.
					int plpcBM6Id = rs.getInt (index);
					if ( rs.wasNull () ) {
						plpc.setPlpcBM6 (null);
					}
					else {
						plpc.setPlpcBM6 ( new PLPCBM6 (plpcBM6Id)  );
						pdPLPCbm6.load ( plpc.getPlpcBM6 () );
					}
				}
				
			}
		} catch ( SQLException sqe ) {
			ExceptionHandlerServer.handle (sqe);
		} finally {
			DbUtils.close (rs, stmt);
		}
		
		return plpc;	
	}
	
	/**
	 * The reason code is always bound as a number, so a NULL lost reason cannot be written through
	 * this method.
	 */
	@Override
	public void inactivatePLPCForRouteTransaction (Date dateInactive, long reasonCodeID, long plpcID)
			                                                                         throws ServerArchipelException { 
	  
		Connection con = Transaction.getConnection ();
		PreparedStatement stmt = null;

		String sqlStatement = 
			" UPDATE PRODUCTLISTPERCUSTOMER PLPC SET"+
			" PLPC.DATEINACTIVE  = ?,"+			            
			"      PLPC.LOSTREASON_ID = ?,"+
			"      PLPC.SYSTEMUSER_ID = ?,"+
		    "      PLPC.TIMESTAMP \t\t = ? WHERE PLPC.PRODUCTLISTPERCUSTOMER_ID = ? ";

		try {		
			
			stmt = con.prepareStatement (sqlStatement);
			int index = 1;
			
			stmt.setDate (index++, dateInactive);
			stmt.setLong( index++, reasonCodeID );
			stmt.setLong( index++, getSession ().getSysUserProfile ().getID () );
			stmt.setTimestamp(index++, new Timestamp( System.currentTimeMillis() ) );
        	stmt.setLong( index++, plpcID );
        	
			stmt.executeUpdate ();

		} catch ( SQLException sqle ) {
			ExceptionHandlerServer.handle (sqle);
		} finally {
			DbUtils.close (stmt);
		}
	}
	
	@Override
	public   void updateReturnScheduleForRouteTransaction ( int delayedEvenExchange, long plpcID )
             throws ServerArchipelException { 
		
		Connection con = Transaction.getConnection ();
		PreparedStatement stmt = null;

		String sqlStatement = 
			" UPDATE PRODUCTLISTPERCUSTOMER PLPC SET"+
			" PLPC.DELAYEDEVENEXCHANGE  = ?,"+			            
			"      PLPC.SYSTEMUSER_ID = ?,"+
		    "      PLPC.TIMESTAMP \t\t = ? WHERE PLPC.PRODUCTLISTPERCUSTOMER_ID = ? ";

		try {		
			
			stmt = con.prepareStatement (sqlStatement);
			int index = 1;
			
			stmt.setInt (index++, delayedEvenExchange );
			stmt.setLong( index++, getSession ().getSysUserProfile ().getID () );
			stmt.setTimestamp(index++, new Timestamp( System.currentTimeMillis() ) );
			stmt.setLong( index++, plpcID );
        	
			stmt.executeUpdate ();

		} catch ( SQLException sqle ) {
			ExceptionHandlerServer.handle (sqle);
		} finally {
			DbUtils.close (stmt);
		}
	}
	
	@Override
	public  String  getContractCodeForPLPC (long plpcID) throws ServerArchipelException {
		
		// Returns an empty string both when no contract is linked to the PLPC and after a handled
		// SQL error; a stored NULL code is returned as null.
		Connection con = Transaction.getConnection ();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String contractCode = "";
		
		try{
			String sql = 
				"select CT.CODE\n"+
			    "  from CONTRACT CT, CONTRACTPRODUCT CP, CONTRACTPRODUCTPLPC CPLPC\n"+
			    " where CT.CONTRACT_ID = CP.CONTRACT_ID\n"+
		        "   and CP.CONTRACTPRODUCT_ID = CPLPC.CONTRACTPRODUCT_ID\n"+ 
			    "   and CPLPC.PRODUCTLISTPERCUSTOMER_ID = ?";
			
			stmt = con.prepareStatement (sql);
			stmt.setLong (1, plpcID);
			rs = stmt.executeQuery ();
			// With several linked contract products, the code of the first returned row is used.
			if ( !rs.next () ) {
				return "";
			}
			
			 contractCode = rs.getString(1);
			
		} catch (SQLException sqe) {
			ExceptionHandlerServer.handle (sqe);
			
			return "";
		} finally {
			DbUtils.close (rs, stmt);		
		}
		
		return contractCode;
	}
	
	/**
	 * Builds unsaved ContractProduct objects from the customer's PLPC rows that have no matching
	 * product/size/finishing entry on the contract, keyed by the PLPC id.
	 */
	@Override
	public ArrayList<ContractProduct>  getDummyContractProductsFromPLPC (long  customerID, 
								                                         long  contractID,
		                                                                 boolean allActive )
		                                   throws ServerArchipelException {
		
		Connection con = Transaction.getConnection ();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractProduct> al = null;
		try {
			String sqlStatement = 
				"select DISTINCT PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID, PRODUCT.PRODUCT_ID, PRODUCT.CODE, " +
				getCFsDescriptionSubSelect ("PRODUCT.PRODUCT_ID", "PRODUCT") +
				",       PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID, SIZEDEFINITION.CODE, PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID, FINISHINGMETHOD.CODE, \r\n" + 
				"      PRODUCTLISTPERCUSTOMER.DATEACTIVE, PRODUCTLISTPERCUSTOMER.DATEINACTIVE, PRODUCTLISTPERCUSTOMER.BILLINGMETHOD \r\n" +
				" from PRODUCTLISTPERCUSTOMER, SIZEDEFINITION, FINISHINGMETHOD, PRODUCT " +
				" where PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID" +
				"   and PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID" +
				"   and PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ?" +
				"   and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID "+
				(allActive ? " and PRODUCTLISTPERCUSTOMER.DATEINACTIVE > ? " : "") +
				"  and PRODUCTLISTPERCUSTOMER.DATEACTIVE <= (select C.ENDDATE from CONTRACT C where C.CONTRACT_ID = ?)";

			sqlStatement = sqlStatement + 
			 "  and not exists" +
			 "        (select 1" +
			 "           from CONTRACTPRODUCT CP" +
			 "          where CP.CONTRACT_ID = ?" +
			 "            and CP.PRODUCT_ID = PRODUCT.PRODUCT_ID" +
			 "            and CP.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID" +
			 "            and CP.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID)";

			stmt = con.prepareStatement (sqlStatement);
			
			int index = 1;
			// Binding order follows placeholder order in the text: the language id of the
			// description sub-select comes first, before the customer id.
			stmt.setLong (index++, getSession ().getCurrentLanguage ().getID ());
			stmt.setLong (index++, customerID);
			
			if (allActive) {
				// With allActive, only rows still active after today are kept; otherwise inactive
				// rows are returned too.
				stmt.setDate (index++, Date.valueOf (LocalDate.now ()));
			}
			
			stmt.setLong (index++, contractID);		
			// The contract id is bound twice: once for the end date sub-select and once for the
			// not-exists check.
			stmt.setLong (index,   contractID);
			rs = stmt.executeQuery ();
			
			// The fetch size is only a capacity hint; it can be 0 and does not limit the row
			// count.
			al = new ArrayList<ContractProduct> (rs.getFetchSize ());
			
			while (rs.next ()) {
				index = 1;
				ContractProduct cp = new ContractProduct(rs.getLong (index++));
				cp.setProduct(new Product (rs.getLong (index++)));
				cp.getProduct().setCode (rs.getString (index++));
				
				DescriptionObject descObj = new DescriptionObject();
				descObj.setLanguage  (getSession().getCurrentLanguage());
				descObj.setDescription (rs.getString (index++));
				cp.getProduct().addDescription (descObj);
				
				cp.setSizeDefinition (new SizeDefinition (rs.getLong (index++)));
				cp.getSizeDefinition().setCode (rs.getString (index++));
				cp.setFinishingMethod (new FinishingMethod (rs.getLong (index++)));
				cp.getFinishingMethod ().setCode (rs.getString (index++));
				cp.setStartDate (rs.getDate (index++));
				cp.setEndDate (rs.getDate (index++));
				// The billing record reuses the PLPC id as its own id, like the contract product
				// above.
				cp.setContractProductBilling(new ContractProductBilling(cp.getID()));
				cp.getContractProductBilling().setBillingMethod(rs.getInt (index++));
				
				// contains relies on ContractProduct equality, which guards against duplicate rows
				// beyond what DISTINCT already removes.
				if(!al.contains( cp )){
					al.add(cp);
				}
				
			}
		} catch ( SQLException sqle ) {
			ExceptionHandlerServer.handle (sqle);
			// After a handled SQL error the caller gets an empty list rather than null.
			return new ArrayList<ContractProduct> ();
		} finally {
			DbUtils.close (rs, stmt);			
		}
		
		return al;
	}
	
	@Override
	public boolean existMultipleProductDeliveryDays ( long plpcID )
            throws ServerArchipelException {
	
	    Connection con = Transaction.getConnection ();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    
	    boolean existsMultiplePDD = false;
	    
	    try {
	        
	        String sqlStatement = 
	            "select count(distinct pdd.DAY_ID) " + 
	            "\nfrom PRODUCTDELIVERYDAY pdd " + 
	            "\nwhere pdd.PRODUCTLISTPERCUSTOMER_ID = ?";
	        
	        stmt = con.prepareStatement (sqlStatement);
	        stmt.setLong (1, plpcID);
	        
	        rs = stmt.executeQuery ();
	        
	        if ( rs.next () ) {
	            // Counts distinct days, so several delivery entries on the same day do not count
	            // as multiple days; no rows gives 0 and false.
	            existsMultiplePDD = rs.getInt (1) > 1;
	        }
	        
	    } catch ( SQLException sqle ) {
	        ExceptionHandlerServer.handle (sqle);
	    } finally {
	        // Closes are done by hand here; a close failure goes through the same exception
	        // handler as query failures.
	        try {
	            if ( rs != null ) {
	                rs.close ();
	            }
	            
	            if ( stmt != null ) {
	                stmt.close ();
	            }
	        } catch ( SQLException sqle ) {
	            ExceptionHandlerServer.handle (sqle);
	        }
	    }
	    
	    return existsMultiplePDD;
	}
}

package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractProduct;
import obvatia.bl.contract.ContractProductAddBilling;
import obvatia.bl.contract.ContractProductBilling;
import obvatia.bl.contract.ContractProductImageCare;
import obvatia.bl.contract.ContractProductMiscellaneous;
import obvatia.bl.contract.ContractProductOrderDelivery;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductGroup;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dto.DTONumber2;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> implements IPDProductListPerCustomer {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    
    private IPDProduct pdProduct;
    private IPDProductGroup pdProductGroup;
    private IPDSizeDefinition pdSizeDefinition;
	private IPDFinishingMethod pdFinishingMethod;
    
	@Override
	public int getOnSiteInventory(long plpcID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;

		// Sums the adjustments up to today for the distribution points of this customer's
		// departments that carry the same product, size and finishing method as the given line.
		String sqlStatement ="select COALESCE(sum(QUANTITY), 0)\n" + 
				"  from ONSITEINVENTORYADJUSTMENT  OSIA,\n" + 
				"       PRODUCTLISTPERDISTRIBPOINT PLPDP,\n" + 
				"       DISTRIBUTIONPOINT          DIP,\n" + 
				"       DEPARTMENT                 DEP,\n" + 
				"       PRODUCTLISTPERCUSTOMER     PLPC\n" + 
				" where PLPC.PRODUCTLISTPERCUSTOMER_ID = ?\n" + 
				"   and OSIA.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID\n" +
				"   and OSIA.INVENTORYDATE <= ?\n" +
				"   and PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n" + 
				"   and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n" + 
				"   and DEP.CUSTOMER_ID = PLPC.CUSTOMER_ID\n" + 
				"   and PLPDP.PRODUCT_ID = PLPC.PRODUCT_ID\n" + 
				"   and PLPDP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n" + 
				"   and PLPDP.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID";

		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpcID);
			// The cutoff is today's date, so adjustments dated later are left out.
			stmt.setDate(2, Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			// An aggregate without GROUP BY always returns one row, and COALESCE turns "no
			// adjustments" into 0, so next() is not checked.
			rs.next();

            result = rs.getInt(1);	

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

		@Override
		public boolean existsPlpcWithSpecificBulkPackingTypeUpdated(long productID) throws ServerArchipelException {
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;

			try {
				// True when at least one line for the product has a specific bulk packing type
				// above zero in its extra info.
				String sqlStatement = "select 1\r\n" + 
						"  from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P, PLPCEXTRAINFO PE\r\n" + 
						" where PLPC.PRODUCT_ID = P.PRODUCT_ID\r\n" + 
						"   and PE.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" + 
						"   and P.PRODUCT_ID = ?\r\n" + 
						"   and PE.SPECIFICBULKPACKINGTYPE > ?";

				stmt = con.prepareStatement(sqlStatement);

				int index = 1;
				stmt.setLong(index++, productID);
				stmt.setInt(index, 0);

				rs = stmt.executeQuery();

				// Returning from inside try still runs the finally block that closes the result
				// set and statement.
				return rs.next();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
			return false;
		}
		
		@Override
		public boolean isProductChargeWashForCogOnly(Date date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			boolean cogChgWeek = false;

			try {
				// This setting decides both whether the extra CHANGESPERWEEK branch is appended to
				// the SQL and whether one more parameter is bound. The two checks must stay in
				// step, or the placeholder count and the bound values will differ.
				cogChgWeek = systemSettingsAndModulesMgr.getBooleanSettingValue("CHARGEWASHCOGCHG/WEEK");
				
				String sqlStatement = "select 1\n" + 
						"  from PRODUCTLISTPERCUSTOMER PLPC\n" + 
						"  join PRODUCT P\n" + 
						"    on P.PRODUCT_ID = PLPC.PRODUCT_ID\n" + 
						" where PLPC.CUSTOMER_ID = ?\n" + 
						"   and PLPC.PRODUCT_ID = ?\n" + 
						"   and PLPC.SIZEDEFINITION_ID = ?\n" + 
						((finishingMethodID>0)?" and PLPC.FINISHINGMETHOD_ID = ? ":"") +
						"   and PLPC.DATEACTIVE <= ?\n" + 
						"   and PLPC.DATEINACTIVE >= ?\n" + 
						"   and P.TYPEOFMERCHANDISE in (?, ?)\n" + 
						"   and ((PLPC.BILLINGMETHOD = ? and PLPC.CHARGEWASHESONLYFORCOG = ?) or\n" + 
						"       (PLPC.BILLINGMETHOD = ? and PLPC.CHARGEWASHESONLYFORCOG = ? and\n" + 
						"       PLPC.PRICEUSAGE <> ?)\n" +
						((cogChgWeek)?" or (PLPC.BILLINGMETHOD = ? and PLPC.CHANGESPERWEEK = 'Y') ":"") +
						")";

				stmt = con.prepareStatement(sqlStatement);

				int index = 1;
				stmt.setLong(index++, customerID);
				stmt.setLong(index++, productID);
				stmt.setLong(index++, sizeDefinitionID);
				if (finishingMethodID>0) {
					stmt.setLong(index++, finishingMethodID);
				}

				// Parameters are bound strictly in placeholder order: the ids, the same date twice
				// for the active window, the two merchandise types, then the billing method and
				// flag pairs. Moving a condition in the SQL means reordering these calls.
				stmt.setDate(index++, date);	
				stmt.setDate(index++, date);	
				stmt.setInt(index++, 1);
				stmt.setInt(index++, 2);
				stmt.setInt(index++, 4);
				stmt.setInt(index++, 3);
				stmt.setInt(index++, 3);
				stmt.setInt(index++, 3);
				stmt.setInt(index++, 2);
				
				if (cogChgWeek)
					stmt.setInt(index++, 1);

				rs = stmt.executeQuery();

				// A match on the requested size settles the question without the special size
				// lookup.
				if (rs.next()) {
					return true;
				}
				
				// retry with the special size
				index = 1;
				stmt.setLong(index++, customerID);
				stmt.setLong(index++, productID);
				stmt.setLong(index++, getSpecialSizeID());
				if (finishingMethodID>0) {
					// The second lookup reuses the prepared statement and rebinds every
					// placeholder from position 1, so its binding order must match the first pass
					// exactly. It differs only in the size id. The earlier result set is replaced
					// without being closed, and only the last one reaches the finally block.
					stmt.setLong(index++, finishingMethodID);
				}

				stmt.setDate(index++, date);
				stmt.setDate(index++, date);
				stmt.setInt(index++, 1);
				stmt.setInt(index++, 2);
				stmt.setInt(index++, 4);
				stmt.setInt(index++, 3);
				stmt.setInt(index++, 3);
				stmt.setInt(index++, 3);
				stmt.setInt(index++, 2);
				if (cogChgWeek)
					stmt.setInt(index++, 1);
				
				rs = stmt.executeQuery();

				return rs.next();

			} catch (SQLException sqle) {
				ExceptionHandlerServer.handle(sqle);
			} finally {
				DbUtils.close(rs, stmt);
			}
			return false;
		}

		@Override
		public long getPlpcId(long customerId, long productid, long sizeDefinitionId, long finishingMethodId) throws ServerArchipelException{
			// Same lookup, evaluated as of today's date.
			return getPlpcId(customerId,productid,sizeDefinitionId,finishingMethodId,Date.valueOf(LocalDate.now()));
		}
		
		@Override
		public long getPlpcId(long customerId, long productid, long sizeDefinitionId, long finishingMethodId, Date date) throws ServerArchipelException{
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			
			// Stays -1 when no active row matches, or when the query fails and the handler does
			// not throw.
			long result = -1;
			
			try {
				// The size matches either the requested size or the size star id. The descending
				// SD.CODE sort decides which of the two wins when both exist; the latest
				// DATEACTIVE breaks ties.
				String sqlStatement = "select PLPC.PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER PLPC, SIZEDEFINITION SD "
						+ " where PLPC.CUSTOMER_ID = ? "
						+ " and PLPC.PRODUCT_ID = ? "
						+ " and (PLPC.SIZEDEFINITION_ID = ? or PLPC.SIZEDEFINITION_ID = ?) "
						+ " and PLPC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID ";
				
				// As in the wash check, a non-positive finishing method id drops this filter and
				// its bound parameter.
				if (finishingMethodId>0) {
					sqlStatement += " and FINISHINGMETHOD_ID = ? ";
				}
				
				sqlStatement += " and PLPC.DATEACTIVE <= ? " 
						+ " and PLPC.DATEINACTIVE >= ? " 
						+ " order by SD.CODE desc, PLPC.DATEACTIVE desc ";

				stmt = con.prepareStatement(sqlStatement);
				
				int index = 1;
				stmt.setLong(index++,customerId);
				stmt.setLong(index++,productid);
				stmt.setLong(index++, sizeDefinitionId);
				stmt.setLong(index++, this.pdSizeDefinition.getSizeStarID());
				if (finishingMethodId>0) {
					stmt.setLong(index++, finishingMethodId);
				}
				stmt.setDate(index++, date);
				stmt.setDate(index++, date);
				
				rs = stmt.executeQuery();
				
				if (rs.next()) {
					int resultIndex = 1;
					result = rs.getLong(resultIndex++);
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
			
			return result;
		}
		
		@Override
		public List<ProductListPerCustomer> getPLPCToInvoiceLOSSPOOL(Customer cust, Date invoiceDate, long plantLanguageID) throws ServerArchipelException {
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;

			ArrayList<ProductListPerCustomer> resultArrayList = new ArrayList<ProductListPerCustomer>();
			try {
				// The CTE keeps, per product, size and customer, the largest DATEINACTIVE among
				// rows already active on the invoice date. The join on that date keeps only the
				// most recent line for each combination. Rows with return-to-stock value 4, the
				// listed image care values, or a matching budget protection entry are excluded
				// before the maximum is taken.
				String sqlStatement = "with PLPCMAXDATEINACTIVE as\n"
						+ " (select PLPC.PRODUCTLISTPERCUSTOMER_ID,\n"
						+ "         max(PLPC.DATEINACTIVE) OVER(partition by PLPC.PRODUCT_ID, PLPC.SIZEDEFINITION_ID, PLPC.CUSTOMER_ID) DATEINACTIVE\n"
						+ "    from PRODUCTLISTPERCUSTOMER PLPC\n"
						+ "   where PLPC.CUSTOMER_ID = ? and PLPC.DATEACTIVE <= ? "
						+ "and PLPC.ALLOWRETURNTOSTOCK <> 4 and PLPC.IMAGECARE not in (2,3,6,7)\n"
						+ "\tand not exists (select 1 from PLPCBUDGETPROTECTION PLPCBG, CUSTOMERBUDGETPROTECTION CBP\n"
						+ " where PLPCBG.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and PLPC.CUSTOMER_ID = CBP.CUSTOMER_ID\n"
						+ " and ((CBP.MATERIALLOSSPERCENTAGE > 0 and PLPCBG.MLPSPECIFICPERCENTAGE > 0) or (CBP.GARMENTLOSS = 'Y' and PLPCBG.GARMENTLOSS = 'Y'))\n"
						+ "))\n"
						+ "select PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.BILLINGMETHOD, PLPC.CONTRACTPURCHASEORDER_ID, PLPC.CUSTOMCODE, PLPC.CUSTOMDESCRIPTION\n"
						+ ", PLPC.PRODUCT_ID, PRODUCT.CODE, PRODUCT.SHORTDESCRIPTION, PRODUCT.TYPEOFMERCHANDISE, "
						+ this.getCFsDescriptionSubSelect("PLPC.PRODUCT_ID", "PRODUCT") + ", PLPC.SIZEDEFINITION_ID, SD.CODE, "
						+ this.getCFsDescriptionSubSelect("PLPC.SIZEDEFINITION_ID", "SIZEDEFINITION")
						+ ", PLPC.FINISHINGMETHOD_ID, FM.CODE, "
						+ this.getCFsDescriptionSubSelect("PLPC.FINISHINGMETHOD_ID", "FINISHINGMETHOD")
						+ ", PRODUCT.PRODUCTGROUP_ID, coalesce(PGPC.CUSTOMCODE, PG.CODE) PRODGROUPCODE\n"
						+ ", coalesce(PGPC.CUSTOMDESCRITPION, " + this.getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID", "PRODUCTGROUP")
						+ ") PRODGROUPDESC\n" + "from PRODUCTLISTPERCUSTOMER PLPC "
						+ "join PLPCMAXDATEINACTIVE PLPC1 on PLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC1.PRODUCTLISTPERCUSTOMER_ID\n"
						+ "\t\t\t and PLPC.DATEINACTIVE = PLPC1.DATEINACTIVE,\n"
						+ "PRODUCT, SIZEDEFINITION SD, FINISHINGMETHOD FM, PRODUCTGROUPPERCUSTOMER PGPC, PRODUCTGROUP PG\n"
						+ "where PLPC.PRODUCT_ID = PRODUCT.PRODUCT_ID\n"
						+ "and PLPC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n"
						+ "and PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\n"
						+ "and PLPC.CUSTOMER_ID = PGPC.CUSTOMER_ID\n"
						+ "and PRODUCT.PRODUCTGROUP_ID = PGPC.PRODUCTGROUP_ID\n"
						+ "and PRODUCT.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\n"
						+ "and exists (select 1 from CUSTOMERACTIVITIES\n"
						+ "where CUSTOMERACTIVITIES.CUSTOMER_ID = PLPC.CUSTOMER_ID\n"
						+ "and (CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? or CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? or CUSTOMERACTIVITIES.INTERNALPROCESSINGBU_ID = ?)\n"
						+ "and CUSTOMERACTIVITIES.ACTIVITY_ID = PG.ACTIVITY_ID) ";
				   
				stmt = con.prepareStatement(sqlStatement);

				int idx = 1;
				// Binding order: customer id and invoice date for the CTE, then one customer
				// language id for each of the four description sub-selects in select-list order,
				// then the current business unit three times for the activity check. Adding a
				// sub-select or a business unit column shifts every later position.
				stmt.setLong(idx++, cust.getID());
				stmt.setDate(idx++, invoiceDate);
				stmt.setLong(idx++, cust.getLanguage().getID());
				stmt.setLong(idx++, cust.getLanguage().getID());
				stmt.setLong(idx++, cust.getLanguage().getID());
				stmt.setLong(idx++, cust.getLanguage().getID());
				stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
				stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
				stmt.setLong(idx, getSession().getCurrentBusinessUnit().getID());
				
				rs = stmt.executeQuery();

				while (rs.next()) {
					idx = 1;

					// The column reads below must follow the select list order exactly; idx is
					// reset for each row.
					ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(idx++));
					plpc.setBillingMethod(rs.getInt(idx++));
					// getLong returns 0 for SQL NULL, so wasNull is what separates "no purchase
					// order" from id 0.
					long contractPurchaseOrderId = rs.getLong(idx++);
					if (!rs.wasNull())
						plpc.setContractPurchaseOrder(new ContractPurchaseOrder(contractPurchaseOrderId));
					plpc.setCustomCode(rs.getString(idx++));
					plpc.setCustomDescription(rs.getString(idx++));

					plpc.setProduct(new Product(rs.getLong(idx++)));
					plpc.getProduct().setCode(rs.getString(idx++));
					plpc.getProduct().setShortDescription(rs.getString(idx++));
					plpc.getProduct().setTypeOfMerchandise(rs.getInt(idx++));

					// A null description in the customer's language falls back to the description
					// in the plant language passed in by the caller. The same rule applies to
					// size, finishing method and product group.
					String productDesc = rs.getString(idx++);
					if (productDesc == null) {
						productDesc = pdProduct.getDescription(plpc.getProduct().getID(), plantLanguageID);
					}
					plpc.getProduct().addDescription(new DescriptionObject('X', null, productDesc));

					plpc.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
					plpc.getSizeDefinition().setCode(rs.getString(idx++));
					String sizeDefinitionDesc = rs.getString(idx++);
					if (sizeDefinitionDesc == null) {
						sizeDefinitionDesc = pdSizeDefinition.getDescription(plpc.getSizeDefinition().getID(), plantLanguageID);
					}
					plpc.getSizeDefinition().addDescription(new DescriptionObject('X', null, sizeDefinitionDesc));

					plpc.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
					plpc.getFinishingMethod().setCode(rs.getString(idx++));
					String finishingMethodDesc = rs.getString(idx++);
					if (finishingMethodDesc == null) {
						finishingMethodDesc = pdFinishingMethod.getDescription(plpc.getFinishingMethod().getID(), plantLanguageID);
					}
					plpc.getFinishingMethod().addDescription(new DescriptionObject('X', null, finishingMethodDesc));

					plpc.getProduct().setProductGroup(new ProductGroup(rs.getLong(idx++)));
					// The product group code is the customer-specific code when one exists,
					// otherwise the generic code (coalesce in the SQL).
					plpc.getProduct().getProductGroup().setCode(rs.getString(idx++));
					String productGroupDesc = rs.getString(idx++);
					if (productGroupDesc == null) {
						productGroupDesc = pdProductGroup.getDescription(plpc.getProduct().getProductGroup().getID(), plantLanguageID);
					}
					plpc.getProduct().getProductGroup().addDescription(new DescriptionObject('X', null, productGroupDesc));

					// Delivery days are loaded per row on the same connection while the outer
					// result set is still open.
					plpc.setDeliveryDays(this.loadActiveDeliveryDays(con, plpc.getID(), invoiceDate, cust.getID(),
							plpc.getProduct().getID(), plpc.getSizeDefinition().getID(),
							plpc.getFinishingMethod().getID()));
					resultArrayList.add(plpc);
				}

			} catch (SQLException e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}

			return resultArrayList;
		}
		
		private boolean hasUniqueItemServiceModule() {
			return systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);
		}
		
		@Override
		public DTONumber2 getActivePlpcInfoForContractProductAndCustomer(long contractProductID, long customerID) throws ServerArchipelException {
	  		Connection con = Transaction.getConnection();
	  		PreparedStatement stmt = null;
	  		ResultSet rs = null;
	  		DTONumber2 dto = null;
	  		
	  		try {
	  			// Takes only the first active line linked to the contract product for the
	  			// customer. The result is null when nothing matches. Lines whose DATEINACTIVE
	  			// equals today are not counted as active here.
	  			String sqlStatement ="select PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.DEEDELIVERYSCHEME_ID, PLPC.BILLINGMETHOD\r\n" + 
	  					"  from PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPPLPC\r\n" + 
	  					" where PLPC.PRODUCTLISTPERCUSTOMER_ID = CPPLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" + 
	  					"   and CPPLPC.CONTRACTPRODUCT_ID = ?\r\n" + 
	  					"   and PLPC.CUSTOMER_ID = ?\r\n" + 
	  					"   and PLPC.DATEINACTIVE > ?";
	  			
	  			stmt = con.prepareStatement(sqlStatement);
	  			
	  			stmt.setLong(1, contractProductID);
	  			stmt.setLong(2, customerID);
	  			// A java.sql.Date built from the current millis still carries the time of day, so
	  			// the driver decides how the comparison with the stored date behaves.
	  			stmt.setDate(3, new Date(System.currentTimeMillis()));
	  			
	  			rs = stmt.executeQuery();
	  			
	  			if (rs.next()) {
	  				// The three columns map in order to the line id, the delivery scheme id and
	  				// the billing method.
	  				dto = new DTONumber2(rs.getLong(1), rs.getLong(2), rs.getLong(3));
	  			}
	  		} catch (Exception e) {
	  			ExceptionHandlerServer.handle(e);
	  		} finally {
	  			DbUtils.close(rs, stmt);
	  		}
	  		return dto;
		}
		
		@Override
		public void updatePLPCForContractProduct(long plpcID, List<ContractProduct> contractProductParts, ContractCustomer cc) throws ServerArchipelException{
	  		Connection con = Transaction.getConnection();
	  		PreparedStatement stmt = null;
	  		
	  		// contractProductParts is read by fixed position: billing, additional billing, order
	  		// delivery, miscellaneous, then image care at 5. The casts throw if a part sits at
	  		// another position. Entries 1, 2, 3 and 5 may be null, and then their columns are left
	  		// out of the update.
	  		ContractProductBilling cpb = (ContractProductBilling)contractProductParts.get(0);
	  		ContractProductAddBilling cpab = (ContractProductAddBilling)contractProductParts.get(1);
	  		ContractProductOrderDelivery cpod = (ContractProductOrderDelivery)contractProductParts.get(2);
	  		ContractProductMiscellaneous cpm = (ContractProductMiscellaneous)contractProductParts.get(3);
	  		ContractProductImageCare cpim = (ContractProductImageCare)contractProductParts.get(5);
	  		try {
	  			String sqlStatement = "update PRODUCTLISTPERCUSTOMER PLPC\r\n" + 
	  					"   set \r\n";
	  			// Billing fields are always written, so the billing part must be present.
	  			sqlStatement += this.addProductBillingFields();
	  			if (cpab!=null) {
	  				sqlStatement += this.addProductAdditionalBillingFields();
	  			}
	  			if (cpod!=null) {
	  				sqlStatement += this.addProductOrderDeliveryFields();
	  				// The delivery scheme column is appended only when the delayed even exchange
	  				// value differs from 7. The order delivery setter has to bind a value for it
	  				// in exactly that case.
	  				if (cpod.getDelayedEvenExchange() != 7) {
	  					sqlStatement += "\r\n, PLPC.DEEDELIVERYSCHEME_ID = ?";
	  				}
	  			}
	  			if (cpm!=null) {
	  				sqlStatement += this.addProductMiscellaneousFields();
	  			}
	  			if(cpim!=null) {
	  				sqlStatement += "\r\n, PLPC.IMAGECARE = ?";
	  			}
	  			sqlStatement += "\r\n" + 
	  					" where PLPC.PRODUCTLISTPERCUSTOMER_ID = ?";
	  					
	  			stmt = con.prepareStatement(sqlStatement);
	  			
	  			int index = 1;
	  			
	  			// Each setter gets the next free placeholder index and returns the index after the
	  			// last one it bound. The calls must run in the same order the SET fragments were
	  			// appended above.
	  			index = this.setBillingFieldsOnStatement(stmt, cpb, index);
	  			if (cpab!=null) {
	  				index = this.setAdditionalBillingFieldsOnStatement(stmt, cpab, index);
	  			}
	  			if (cpod!=null) {
	  				index = this.setOrderDeliveryFieldsOnStatement(stmt, cpod, index);
	  			}
	  			if (cpm!=null) {
		  			index = this.setMiscellaneousFieldsOnStatement(stmt, cpm, index);
	  			}
	  			if(cpim!=null) {
	  				stmt.setInt(index++, cpim.getImageCare());
	  			}
	  			
	  			// The row id is always bound last, matching the WHERE clause appended at the end.
	  			stmt.setLong(index, plpcID);
	  			
	  			stmt.executeUpdate();
	  		} catch (Exception e) {
	  			ExceptionHandlerServer.handle(e);
	  		} finally {
	  			DbUtils.close(stmt);
	  		}
	  	}
		
}

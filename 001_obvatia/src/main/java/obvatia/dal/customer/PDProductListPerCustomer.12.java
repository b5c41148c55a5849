package obvatia.dal.customer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DTORentAmountPLPCCustomerInput;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Data access delegate for product list per customer records.
 */
@Repository
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> implements IPDProductListPerCustomer
{
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private IPDRentalQuantityAdjustment pdRentQtyAdj;
	
	@Override
	public ArrayList getSoilPLPC(Customer cust, Date invoiceDate)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;
		// Skip expired entries whose rented amount does not exceed the returned quantity.
		boolean skip = false;

		try {
			// Soil tickets per soil receive plant department.
			boolean splitSoilTickets = this.systemSettingsAndModulesMgr.getBooleanSettingValue(this.getSession().getCurrentBusinessUnit().getPlant(), "SPLITSOILTICKETS");

			// Rows are selected when active on the invoice date, or when expired and no entry for
			// the same product, size and finishing method is active on that date. In the second
			// case only the entry with the latest inactive date counts, so each product
			// combination yields at most one expired row. Only soil count methods 1 and 3 are
			// included, and the customer needs the product group's activity in the current invoice
			// business unit.
			sqlStatement =
				"select PLPC.PRODUCT_ID, PLPC.SIZEDEFINITION_ID, PLPC.FINISHINGMETHOD_ID, " +
				"PLPC.QUANTITYRETURNED, PLPC.DATEINACTIVE," +
				"PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.DELAYEDEVENEXCHANGE, PRODUCT.CODE, " +
				"PRODUCT.PRODUCTGROUP_ID, PG.CODE, PLPC.AUTOSOIL, PLPC.CODEUNIQUELY, PRODUCT.TYPEOFMERCHANDISE,\n" +
			    // Fetch dee-delivery-scheme.
			    "COALESCE(PLPC.DEEDELIVERYSCHEME_ID, (select SDL.DELIVERYSCHEME_ID\n" +
			    "  from STANDARDDELIVERYLINE SDL join DELIVERYSCHEME DS on SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\n" +
			    " where SDL.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
			    "   and ? between SDL.DATEACTIVE and SDL.DATEINACTIVE\n" +
			    " order by DS.FREQUENCY, DS.OFFSETWEEK\n" +
			    " fetch next 1 ROWS only))\n" +
			    // Soil tickets per soil receive plant department.
			    (splitSoilTickets ? ", (select SOILRECEIVEPLANTDEPARTMENT_ID from PACKINGDEPARTMENTDEFINITION where PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and PLANT_ID = ?) SRPLANTDEP\n" : "") +
			    "from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT, PRODUCTGROUP PG " +
				"where PLPC.CUSTOMER_ID = ? and" +
				" (? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE or" +
				"\n(PLPC.DATEINACTIVE < ? and" +
				// handle same period products correctly, only
				// consider last expired and proper for this time period
				"\n  not exists (select 1 from PRODUCTLISTPERCUSTOMER PP" +
				"\n               where PLPC.PRODUCT_ID = PP.PRODUCT_ID and" +
				"\n                     PLPC.CUSTOMER_ID = PP.CUSTOMER_ID and" +
				"\n                     PLPC.SIZEDEFINITION_ID = PP.SIZEDEFINITION_ID and" +
				"\n                      PLPC.FINISHINGMETHOD_ID = PP.FINISHINGMETHOD_ID and" +
				"\n                     ? between PP.DATEACTIVE AND PP.DATEINACTIVE) and" +
				"\n PLPC.DATEINACTIVE = (select max(PP.DATEINACTIVE) from PRODUCTLISTPERCUSTOMER PP\n" +
				"\t            where PLPC.PRODUCT_ID = PP.PRODUCT_ID and" +
				"\n\t\t\t\t\t\t\t      PLPC.CUSTOMER_ID = PP.CUSTOMER_ID and" +
				"\n\t\t\t\t\t\t\t      PLPC.SIZEDEFINITION_ID = PP.SIZEDEFINITION_ID and" +
				"\n\t\t\t\t\t\t\t\t\t\tPLPC.FINISHINGMETHOD_ID = PP.FINISHINGMETHOD_ID))) and" +
				"\nPLPC.PRODUCT_ID = PRODUCT.PRODUCT_ID and" +
				"\nPRODUCT.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and" +
				"\nPLPC.SOILCOUNTMETHOD in (1,3) and" +
				"\nexists (select 1 from CUSTOMERACTIVITIES" +
				"\nwhere CUSTOMERACTIVITIES.CUSTOMER_ID = PLPC.CUSTOMER_ID and" +
				"\nCUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? and" +
				"\nCUSTOMERACTIVITIES.ACTIVITY_ID = PG.ACTIVITY_ID)";

			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			// Bind order must follow the placeholder order in the SQL: the invoice date for the
			// delivery-scheme subquery comes first, then the optional plant, then customer, three
			// invoice dates, and business unit last. Adding or moving a placeholder shifts every
			// later index.
			stmt.setDate(index++, invoiceDate);

			// Soil tickets per soil receive plant department.
			if(splitSoilTickets)
				stmt.setLong(index++, this.getSession().getCurrentPlantID());
			
			stmt.setLong(index++, cust.getID());
			stmt.setDate(index++, invoiceDate);
			stmt.setDate(index++, invoiceDate);
			stmt.setDate(index++, invoiceDate);
			stmt.setLong(index, this.getSession().getCurrentBusinessUnit().getID());

			rs = stmt.executeQuery();
			rs.setFetchSize(100);
			// The fetch size of 100 is only used as the initial list capacity. The list still
			// grows as needed.
			resultArrayList = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				skip = false;
				index = 1; // reset sequential number for columns
				long productID = rs.getLong(index++);
				long sizeID = rs.getLong(index++);
				long finMethID = rs.getLong(index++);
				
				int returnedQty = rs.getInt(index++);
				
				// This reads column 5, DATEINACTIVE. Only rows already expired on the invoice date
				// are checked. Rows still active are kept no matter what quantity was returned.
				if (ABSDateUtils.compareSQLDates(rs.getDate(index++), invoiceDate) < 0) { // rs.getDate(5) inactive date.
					DTORentAmountPLPCCustomerInput dtoRentAmountPLPCCustomerInput = new DTORentAmountPLPCCustomerInput();
					dtoRentAmountPLPCCustomerInput.setCustomerID(cust.getID());
					dtoRentAmountPLPCCustomerInput.setProductID(productID);
					dtoRentAmountPLPCCustomerInput.setSizeDefinitionID(sizeID);
					dtoRentAmountPLPCCustomerInput.setFinishingMethodID(finMethID);
					dtoRentAmountPLPCCustomerInput.setDate(invoiceDate);
					dtoRentAmountPLPCCustomerInput.setDistributionPointID(-1L);
					dtoRentAmountPLPCCustomerInput.setOrigin(-1);
					dtoRentAmountPLPCCustomerInput.setNoLoan(false);
					dtoRentAmountPLPCCustomerInput.setCheckSampleItem(true);
					dtoRentAmountPLPCCustomerInput.setCalculateMaterialMaintenance(false);

					int rentQtyAdj = this.pdRentQtyAdj.getRentAmountPerPLPCustomer(dtoRentAmountPLPCCustomerInput);
					// An expired entry is dropped when nothing is still out at the customer. For
					// example, a rented amount of 10 with 10 returned gives 0 and the row is
					// skipped, while 10 rented with 7 returned keeps the row.
					skip = rentQtyAdj - returnedQty <= 0;
				}

				if (!skip) {
					// Column reads from here on depend on index standing at 6. They only happen
					// for rows that were not skipped, so the expired-row check above must keep
					// reading exactly one date column.
					ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(index++)); // rs.getLong(6) - PLPC Id.

					Product product = new Product(productID);
					plpc.setProduct(product);
					plpc.setSizeDefinition(new SizeDefinition(sizeID));
					plpc.setFinishingMethod(new FinishingMethod(finMethID));

					plpc.setDelayedEvenExchange(rs.getInt(index++)); // rs.getInt(7) - DelayedEvenExchange.
					plpc.getProduct().setCode(rs.getString(index++)); // rs.getString(8) - PRODUCT.CODE
					plpc.getProduct().setProductGroup(new ProductGroup(rs.getLong(index++))); // rs.getLong(9) - PRODUCT.PRODUCTGROUP_ID
					plpc.getProduct().getProductGroup().setCode(rs.getString(index++)); // rs.getString(10) - PG.CODE

					// Set the AutoSoil property of the product list per customer.
					plpc.setAutoSoil(rs.getInt(index++));
					plpc.setCodeUniquely("Y".equals(rs.getString(index++)));
					plpc.getProduct().setTypeOfMerchandise(rs.getInt(index++));
					// dee-delivery-scheme.
					long deeDeliverySchemeId = rs.getLong(index++);
					if(!rs.wasNull())
						plpc.setDeeDeliveryScheme(new DeliveryScheme(deeDeliverySchemeId));					
					// Soil tickets per soil receive plant department.
					if(splitSoilTickets) {
						// This column exists only when SPLITSOILTICKETS is on, so the read must
						// stay inside this branch. It is NULL when no packing department
						// definition matches the product group and current plant.
						long plantDepId = rs.getLong(index);
						if(!rs.wasNull())
							plpc.getProduct().getProductGroup().setSoilReceivingPlantDepartment(new PlantDepartment(plantDepId));
					}
					
					resultArrayList.add(plpc);
				}
			}
			return resultArrayList;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// This is reached only after an exception has been passed to the handler. Callers then get
		// an empty list rather than null.
		return new ArrayList();
	}

}

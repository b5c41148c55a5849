package obvatia.dal.product;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Department;
import obvatia.bl.product.Product;
import obvatia.bl.product.Supplier;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDDepartment;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {

	/** Instance Variables */
	private IPDDepartment pdDepartment;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Loads the model and non-model products from the product list of a customer that are active today,
	 * including their modification groups.
	 */
    @SuppressWarnings({ "unused", "unchecked" })
	protected ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean poolItem, boolean codeUniquely, boolean onlyCleanCount, boolean excludeGarments, long processingBusinessUnitId, long internalBusinessUnitId, long distrPointID, Date delDate, int filterForSalesOnly) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;

		String sqlStatement = null;
		boolean hasInternalCalc = this.systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
		boolean hasBatchJob = this.systemSettingsAndModulesMgr.hasModule(ABSModules.BATCHJOB);
		try {
			long departmentID = -1;
			// The department is looked up only when both modules are active. It is read only by
			// the plant department validation, which needs the same two modules. Otherwise it
			// stays -1 and is never bound.
			if(hasInternalCalc && hasBatchJob){
				Department department = this.pdDepartment.getDepartmentForDistributionPointId(distrPointID);
				departmentID = department.getID();
			}
			long currentPlantDepartmentID = getSession().getCurrentPlantDepartmentID();
			long currentBusinessUnitID = getSession().getCurrentBusinessUnit().getID();
			sqlStatement = "select distinct PRODUCT.PRODUCT_ID \n"
					+ "from PRODUCTLISTPERCUSTOMER, PRODUCT \n"
					+ "where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? \n"
					+ "      and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID \n"
					+ "      and PRODUCT.MODEL = 'Y' \n"
					+ "      and (" +
						(excludeGarments ? " " : // When excluding garments,
												  // the first row doesn't have
												  // to be included in the
												  // result
							" (PRODUCT.TYPEOFMERCHANDISE = 2) or ")
						+ " (PRODUCT.TYPEOFMERCHANDISE = 1)) \n"
					+ "      and PRODUCT.PRODUCT_ID != PRODUCT.PARENTPRODUCT_ID \n"
					+ "      and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE \n";

			if(codeUniquely)
				sqlStatement += "      and PRODUCTLISTPERCUSTOMER.CODEUNIQUELY = 'Y' \n";
			if(poolItem)
				sqlStatement += "      and PRODUCT.UNIQUEPOOLITEM = 'Y' \n";
			if(onlyCleanCount)
				sqlStatement += " AND PRODUCTLISTPERCUSTOMER.CLEANCOUNT = 'Y' \n";

			// A positive processing business unit takes precedence over plant department
			// validation; the two filters never both apply. The internal unit is only added as a
			// condition when INTERNALCALC is active, and the bind at the matching position follows
			// the same test.
			if (processingBusinessUnitId > 0) {
				sqlStatement += "      AND EXISTS (SELECT 1 FROM CUSTOMERACTIVITIES CA, PRODUCTGROUP PG WHERE CA.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID \n"
						      + "                  AND CA.ACTIVITY_ID = PG.ACTIVITY_ID \n"
						      + "                  AND PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID \n"
						      + "                  AND CA.PROCESSBUSINESSUNIT_ID = ? ";
				if (hasInternalCalc)
					sqlStatement += "\n                  AND CA.INTERNALPROCESSINGBU_ID = ? ";
				sqlStatement += ") \n";
			} else if (hasInternalCalc && hasBatchJob) {
				sqlStatement += getSqlForPlantDepartmentValidation();
			}
			// 0 keeps only products with SALESONLY 'N'. 1 also admits entries with billing method
			// 4. Any other value applies no sales-only filter and binds nothing.
			if (filterForSalesOnly == 0) {
				sqlStatement += " and PRODUCT.SALESONLY = ? ";
			} else if (filterForSalesOnly == 1) {
				sqlStatement += " and (PRODUCT.SALESONLY = ? or PRODUCTLISTPERCUSTOMER.BILLINGMETHOD = ?) ";
			}
			sqlStatement += " \n"
					+ " union all \n"
					+ " select distinct PRODUCT.PRODUCT_ID \n"
					+ " from PRODUCTLISTPERCUSTOMER, PRODUCT \n"
					+ " where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? \n"
					+ "       and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID \n"
					+ "       and PRODUCT.MODEL != 'Y' \n"
					+ "       and (" +
					(excludeGarments ? " " : // When excluding garments, this block wouldn't have to be included in the result
											  // (if the model field is set to No)
						" (PRODUCT.TYPEOFMERCHANDISE = 2) or ")
					+ " (PRODUCT.TYPEOFMERCHANDISE = 1)) \n"
					+ "       and PRODUCT.PRODUCT_ID = PRODUCT.PARENTPRODUCT_ID \n"
					+ "       and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE \n";
			// Leaves out a parent product when an active model child of the same merchandise type
			// is already in this customer's list. This keeps the customer from getting both the
			// parent and its model variant.
			sqlStatement += "       and not exists (SELECT B.PRODUCT_ID from PRODUCTLISTPERCUSTOMER A, PRODUCT B \n"
					+ "                       where A.CUSTOMER_ID = ? \n"
					+ "                             and A.PRODUCT_ID = B.PRODUCT_ID \n"
					+ "                             and B.MODEL = 'Y' \n"
					+ "                             and B.TYPEOFMERCHANDISE = PRODUCT.TYPEOFMERCHANDISE \n"
					+ "                             and B.PARENTPRODUCT_ID = PRODUCT.PRODUCT_ID \n"
					+ "                             and ? between A.DATEACTIVE and A.DATEINACTIVE ) \n";
			if(codeUniquely)
				sqlStatement += "      and PRODUCTLISTPERCUSTOMER.CODEUNIQUELY = 'Y' \n";
			if(poolItem)
				sqlStatement += "      and PRODUCT.UNIQUEPOOLITEM = 'Y' \n";
			if(onlyCleanCount)
				sqlStatement += "       and PRODUCTLISTPERCUSTOMER.CLEANCOUNT = 'Y' \n";

			if (processingBusinessUnitId > 0) {
				sqlStatement += "      AND EXISTS (SELECT 1 FROM CUSTOMERACTIVITIES CA, PRODUCTGROUP PG WHERE CA.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID \n"
						      + "                  AND CA.ACTIVITY_ID = PG.ACTIVITY_ID \n"
						      + "                  AND PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID \n"
						      + "                  AND CA.PROCESSBUSINESSUNIT_ID = ? ";
				if (hasInternalCalc)
					sqlStatement += "\n                  AND CA.INTERNALPROCESSINGBU_ID = ? ";
				sqlStatement += ") \n";
			} else if (hasInternalCalc && hasBatchJob) {
				sqlStatement += getSqlForPlantDepartmentValidation();
			}
			// Only the second half is restricted to the distribution point. Its standard delivery
			// line must be active on delDate: DateActive <= delDate < DateInactive. This end is
			// exclusive, unlike the inclusive "between" used for the customer list dates.
			if (distrPointID > 0) {
                sqlStatement += "      AND exists (SELECT 1\r\n" +
                "          FROM ProductListPerDistribPoint PLDP, StandardDeliveryLine SDL \r\n" +
                "         Where PLDP.DistributionPoint_ID = ? \r\n" +
                "           And PLDP.Product_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID \r\n" +
                "           And PLDP.SizeDefinition_ID = PRODUCTLISTPERCUSTOMER.SizeDefinition_ID \r\n" +
                "           And PLDP.FinishingMethod_ID = PRODUCTLISTPERCUSTOMER.FinishingMethod_ID \r\n" +
                "           And SDL.ProductListPerDistribPoint_ID = \r\n" +
                "               PLDP.ProductListPerDistribPoint_ID \r\n" +
                "           And SDL.DateActive <= ? \r\n" +
                "           And SDL.DateInactive > ?) ";
			}
			if (filterForSalesOnly == 0) {
				sqlStatement += " and PRODUCT.SALESONLY = ? ";
			} else if (filterForSalesOnly == 1) {
				sqlStatement += " and (PRODUCT.SALESONLY = ? or PRODUCTLISTPERCUSTOMER.BILLINGMETHOD = ?) ";
			}
			stmt = con.prepareStatement(sqlStatement);

			// Placeholders are bound strictly in the order they appear in sqlStatement, so every
			// conditional append above needs a matching conditional bind here, in the same order.
			// First half: customer, today, optional business unit or plant department block,
			// optional sales-only values. Second half: customer, today, the not-exists subquery's
			// customer and today, the same optional block, the distribution point block, then
			// sales-only again.
			int idx = 1;
			// One date taken once and reused for every "today" placeholder, so both halves see the
			// same day.
			java.sql.Date sysDate = new java.sql.Date(System.currentTimeMillis());
			stmt.setLong(idx++, customerID);
			stmt.setDate(idx++, sysDate);

			if (processingBusinessUnitId > 0) {
				stmt.setLong(idx++, processingBusinessUnitId);
				if(hasInternalCalc) {
					stmt.setLong(idx++, internalBusinessUnitId);
				}
			} else if (hasInternalCalc && hasBatchJob) {// Self Calculation
				stmt.setLong(idx++, customerID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, departmentID);
				stmt.setLong(idx++, currentPlantDepartmentID);
				stmt.setLong(idx++, customerID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, departmentID);
				stmt.setLong(idx++, currentPlantDepartmentID);
				stmt.setLong(idx++, currentPlantDepartmentID);
				stmt.setLong(idx++, customerID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
			}

			if (filterForSalesOnly == 0) {
				stmt.setString(idx++, "N");
			} else if (filterForSalesOnly == 1) {
				stmt.setString(idx++, "N");
				stmt.setInt(idx++, 4);
			}

			stmt.setLong(idx++, customerID);
			stmt.setDate(idx++, sysDate);

			stmt.setLong(idx++, customerID);
			stmt.setDate(idx++, sysDate);

			if (processingBusinessUnitId > 0) {
				stmt.setLong(idx++, processingBusinessUnitId);
				if(hasInternalCalc) {
					stmt.setLong(idx++, internalBusinessUnitId);
				}
			} else if (hasInternalCalc && hasBatchJob) { // self calculation
				stmt.setLong(idx++, customerID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, departmentID);
				stmt.setLong(idx++, currentPlantDepartmentID);
				stmt.setLong(idx++, customerID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, departmentID);
				stmt.setLong(idx++, currentPlantDepartmentID);
				stmt.setLong(idx++, currentPlantDepartmentID);
				stmt.setLong(idx++, customerID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
			}
			if (distrPointID > 0) {
				stmt.setLong(idx++, distrPointID);
				stmt.setDate(idx++, delDate);
				stmt.setDate(idx++, delDate);
			}
			if (filterForSalesOnly == 0) {
				stmt.setString(idx++, "N");
			} else if (filterForSalesOnly == 1) {
				stmt.setString(idx++, "N");
				stmt.setInt(idx++, 4);
			}

			rs = stmt.executeQuery();
			// The fetch size only sets the initial capacity; the list still grows as rows are
			// added.
			resultArrayList = new ArrayList(rs.getFetchSize());
			Product product = null;
			while (rs.next()){
				product = new Product( rs.getLong ( 1 ) );
				loadInfo ( product );

				product.setAllModificationGroups(loadAllModificationGroups(product.getID()));
				resultArrayList.add(product);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return resultArrayList;
	}

    /**
     * The case reads the first match. It is 1 if the department-specific configuration gives the
     * current plant department. It is 0 if that configuration exists with a different plant
     * department. Otherwise it is 1 only if the current plant department is in the
     * customer-activity level configuration. A department-level setting therefore overrides the
     * customer-activity level one.
     */
    private String getSqlForPlantDepartmentValidation(){

        /*
         * This method compares the plantdepartment for the product from plantdepartment configuration to that
         * from the department of the distribution point for which the order is made.
         */
        return (" and  (select (case\r\n" +
                "                 when ("+ getSqlSubselectPlantDepartmentID() + " = ?) then\r\n" +
                "                  1\r\n" +
                "                 when ("+ getSqlSubselectPlantDepartmentID() + "<> ?) then\r\n" +
                "                  0\r\n" +
                "                 when (? in "+ getSqlSubselectPlantDeptID() +" ) then\r\n" +
                "                  1\r\n" +
                "                 else\r\n" +
                "                  0\r\n" +
                "               end)\r\n" +
                "          from DUAL) = 1 \r\n");
    }

    /**
     * Five placeholders: customer, internal business unit twice, internal business unit for the
     * "in" list, department. The internal unit matches directly, or through a different configured
     * unit. In that case the activity allows all internal units and the current unit is listed for
     * it.
     */
    private String getSqlSubselectPlantDepartmentID() {

        return ("(select PLANTDEPARTMENT_ID\r\n"+
                "  from PLANTDEPTPERCUSTACTDEPT PDCAD\r\n"+
                "  join PRODUCTGROUP PG\r\n"+
                "    on PG.ACTIVITY_ID = PDCAD.ACTIVITY_ID\r\n"+
                "   and PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID\r\n"+
                "   and PRODUCT.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID\r\n"+
                "  join CUSTOMERACTIVITIES CA\r\n"+
                "    on CA.ACTIVITY_ID = PDCAD.ACTIVITY_ID\r\n"+
                "   and CA.CUSTOMER_ID = PDCAD.CUSTOMER_ID\r\n"+
                "   and CA.PROCESSBUSINESSUNIT_ID = PDCAD.PROCESSBUSINESSUNIT_ID\r\n"+
                " where PDCAD.CUSTOMER_ID = ?\r\n" +
                "   and ((CA.INTERNALPROCESSINGBU_ID = PDCAD.INTERNALPROCESSINGBU_ID\r\n" +
                "\t\tand CA.INTERNALPROCESSINGBU_ID = ?)\r\n " +
                "\t\tor (PDCAD.INTERNALPROCESSINGBU_ID <> CA.INTERNALPROCESSINGBU_ID\r\n" +
                "\t\t\t\t\tand PDCAD.INTERNALPROCESSINGBU_ID = ?\r\n" +
                "   \t\t\tand (CA.ALLOWALLINTERNALBU = 'Y'\r\n " +
                "      \tand ? in (select IBUA.INTERNALPROCESSINGBU_ID\r\n"+
                "                 from INTERNALBUACTIVITIES IBUA\r\n"+
                "                where IBUA.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID\r\n"+
                "                  and IBUA.ACTIVITY_ID = CA.ACTIVITY_ID))\r\n " +
                "\t\t))\r\n" +
                "\t\t\t\t\tand PDCAD.DEPARTMENT_ID = ? )\r\n");
    }

    /**
     * Same matching as getSqlSubselectPlantDepartmentID without the department condition. It
     * therefore has four placeholders: customer and the internal business unit three times.
     */
    private String getSqlSubselectPlantDeptID(){
        return ("(select PLANTDEPARTMENT_ID\r\n"+
                "  from PLANTDEPTPERCUSTACT PDCA\r\n"+
                "  join PRODUCTGROUP PG\r\n"+
                "    on PG.ACTIVITY_ID = PDCA.ACTIVITY_ID\r\n"+
                "   and PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID\r\n"+
                "   and PRODUCT.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID\r\n"+
                "  join CUSTOMERACTIVITIES CA\r\n"+
                "    on CA.ACTIVITY_ID = PDCA.ACTIVITY_ID\r\n"+
                "   and CA.CUSTOMER_ID = PDCA.CUSTOMER_ID\r\n"+
                "   and PDCA.PROCESSBUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID\r\n"+
                " where PDCA.CUSTOMER_ID = ?\r\n" +
                "   and ((CA.INTERNALPROCESSINGBU_ID = PDCA.INTERNALPROCESSINGBU_ID\r\n" +
                "\t\tand CA.INTERNALPROCESSINGBU_ID = ?) " +
                " \t\tor (PDCA.INTERNALPROCESSINGBU_ID <> CA.INTERNALPROCESSINGBU_ID\r\n" +
                "\t\t\t\t\tand PDCA.INTERNALPROCESSINGBU_ID = ?\r\n" +
                "   \t\t\tand (CA.ALLOWALLINTERNALBU = 'Y'\r\n" +
                "       \tand ? in (select IBUA.INTERNALPROCESSINGBU_ID\r\n"+
                "                 from INTERNALBUACTIVITIES IBUA\r\n"+
                "                where IBUA.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID\r\n"+
                "                  and IBUA.ACTIVITY_ID = CA.ACTIVITY_ID))\r\n" +
                " ))\r\n" +
                ")\r\n");

    }

	/**
	 * Returns the supplier of a certain bonite
	 * @param productID
	 * @throws ServerArchipelException
	 */
	@Override
    public Supplier getSupplierInfo(long productID) throws ServerArchipelException{

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			conn = Transaction.getConnection();

			String sqlStatement = "SELECT SUPPLIER.SUPPLIER_ID,\n"+
				                  "       SUPPLIER.CURRENCY_ID,\n"+
				                  "       SUPPLIER.SUPPLIERNUMBER,\n"+
				                  "       SUPPLIER.NAME,\n"+
				                  "       SUPPLIER.SUPPLIERTYPE,\n"+
				                  "       SUPPLIER.DATEACTIVE,\n"+
				                  "       SUPPLIER.DATEINACTIVE\n"+
				                  "  FROM PRODUCT, SUPPLIER\n"+
				                  " WHERE SUPPLIER.SUPPLIER_ID = PRODUCT.SUPPLIER_ID\n"+
				                  "   AND PRODUCT.PRODUCT_ID = ? ";

			stmt = conn.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, productID);

			rs = stmt.executeQuery();
		    // Returns null both when the product does not exist and when its supplier id has no
		    // SUPPLIER row.
		    if (!rs.next()) return null;

			Supplier supplier = new Supplier(rs.getLong(1));
			supplier.setCurrency(new Currency(rs.getLong(2)));
			supplier.setSupplierNumber(rs.getInt(3));
			supplier.setName(rs.getString(4));
			supplier.setSupplierType(rs.getInt(5));
			supplier.setDateactive(rs.getDate(6));
			supplier.setDateinactive(rs.getDate(7));

			return supplier;
		} catch(Exception e){
			// If the handler returns, the caller gets null as it would for a missing product.
			ExceptionHandlerServer.handle(e);
			return null;
		} finally{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns the id from the supplier of a certain bonite
	 * @param productID
	 * @throws ServerArchipelException
	 */
	@Override
    public long getSupplierID(long productID) throws ServerArchipelException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Stays -1 when the product is absent or the query fails. A product whose SUPPLIER_ID is
		// NULL yields 0, since getLong maps SQL NULL to 0.
		long supplierID = -1;

		try {
			conn = Transaction.getConnection();

			String sqlStatement = "select SUPPLIER_ID " +
					                "  from PRODUCT " +
				                    " where PRODUCT_ID = ? ";
			stmt = conn.prepareStatement(sqlStatement);

			stmt.setLong(1, productID);
			rs = stmt.executeQuery();

			if (rs.next()){
				supplierID = rs.getLong(1);
			}
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}

		return supplierID;
	}

	/**
	 * Returns the parent of the product or -1 when the product is not found
	 * @param productID
	 * @return the parent product id
	 * @throws ServerArchipelException
	 */
	@Override
    public long getParentProductId(long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// Stays -1 when the product is absent. A NULL parent reads as 0 rather than -1.
		long result = -1;
		String sqlStatement = null;
		try {
			sqlStatement ="select parentproduct_id  from product where product_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			rs=stmt.executeQuery();

			if(rs.next()){
				result = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}

		return result;
	}
}

package obvatia.dal.scan;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.scan.RagInBatchSelectionDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem>
		implements IPDUniqueItem
{

	/**
	 * Queries the database to count the pool unique items
	 *  that match the rag-in-batch selection.
	 * @see    IPDUniqueItem#getCountOfUniqueItemsToRagPool(RagInBatchSelectionDTO)
	 */
	@Override
	public int getCountOfUniqueItemsToRagPool(
			final RagInBatchSelectionDTO selection) throws ServerArchipelException
	{
	
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sqlTables = " UNIQUEITEM "
					+ "left outer join (DISTRIBUTIONPOINT left outer join " +
					 "(DEPARTMENT left outer join CUSTOMER on " +
					 "DEPARTMENT.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID) on " +
					 "DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID) " +
					 "on UNIQUEITEM.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID ";
			
			String sqlWhere =
				" UNIQUEITEM.POOLITEM = 1 and " +
				"UNIQUEITEM.BUSINESSUNIT_ID = ? and " +
				"UNIQUEITEM.STATUS_ID in (" + this.getStatusAssignedID()
				+ ", " + getStatusInCirculationID() + ") ";
	
			sqlTables += getProductSizeSqlTablesForRagInBatch(selection);
			sqlWhere += getProductSizeSqlWhereForRagInBatch(selection);		

			if (selection.getMinDate() != null 
					&& selection.getMaxDate() != null)
			{
				// The fixed info table is joined by a plain comma and linked through the WHERE
				// clause, so items without a fixed info row drop out only when a date range is
				// set.
				sqlTables += ", UNIQUEITEMFIXEDINFO ";
				
				sqlWhere += " and UNIQUEITEMFIXEDINFO.UNIQUEITEM_ID = " +
						"UNIQUEITEM.UNIQUEITEM_ID  and " +
						"UNIQUEITEMFIXEDINFO.ENDDATEFULLRENT >= ? and " +
						"UNIQUEITEMFIXEDINFO.ENDDATEFULLRENT <= ? ";
			}
			
			if (selection.getMinLastScannedDate() != null &&
					selection.getMaxLastScannedDate() != null)
			{
				sqlWhere += " and UNIQUEITEM.LASTSCANDATE >= ? " +
						"and UNIQUEITEM.LASTSCANDATE <= ? ";
			}
			
			// Pool type 1 selects items with no related customer, 2 a single related customer (one
			// placeholder), and 3 a customer number range with an optional department range. The
			// binder has to follow the same branches.
			if (selection.getPoolType() == 1)
				sqlWhere += " and UNIQUEITEM.RELATEDCUSTOMER_ID is null ";
			else if (selection.getPoolType() == 2)
				sqlWhere += " and UNIQUEITEM.RELATEDCUSTOMER_ID = ? ";
			else if (selection.getPoolType() == 3
					&& selection.getMinCustomerNo() > -1 && selection.getMaxCustomerNo() > -1)
			{
				sqlWhere += " and CUSTOMER.CUSTOMERNUMBER >= ? " +
						"and CUSTOMER.CUSTOMERNUMBER <= ? ";
				
				if (selection.getMinDepartmentNo() > -1 && 
						selection.getMaxDepartmentNo() > -1)
				{
					sqlWhere += " and DEPARTMENT.DEPARTMENTNUMBER >= ? " +
							"and DEPARTMENT.DEPARTMENTNUMBER <= ? ";
				}
			}
			
			// Adds three placeholders: flag ID, then minimum and maximum flag start date.
			if (selection.getFlag() != null)
			{
				sqlWhere += " and UNIQUEITEM.UNIQUEITEM_ID in " +
						"(select UNIQUEITEMFLAG.UNIQUEITEM_ID from " +
						" UNIQUEITEMFLAG where FLAG_ID = ? and STARTDATE >= ? " +
						"and STARTDATE <= ?) ";
			}
			// The rag reason filter is skipped for pool type 1, where items have no related
			// customer.
			sqlWhere += getRagReasonWhereClauseForRagInBatch(
					selection.getPoolType() != 1 && selection.getRagReason() != null);
			
			sqlWhere += getStatusSqlWhereForRagInBatch(selection);
			sqlWhere += getStaySqlWhereForRagInBatch(selection);
			
			String sqlStatement = "select COUNT(1) from " + sqlTables +
					" where " + sqlWhere;
	
			stmt = con.prepareStatement(sqlStatement);
			bindVariablesForCountingUniqueItemsPoolToRag(selection, stmt);
			
			rs = stmt.executeQuery();
			// COUNT always returns exactly one row, so next() is not checked.
			rs.next();
			
			return rs.getInt(1);
		}
		catch (Exception e)
		{
			// Failures are passed to the server exception handler, and the method then returns 0,
			// so a failure looks the same as an empty result.
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Binds the variables necessary to count the pool unique items
	 *  to rag.
	 * @param selection [RagInBatchSelectionDTO] (must not be null)
	 *  - The criteria used to select unique items to rag.
	 * @param stmt [PreparedStatement] (must not be null)
	 *  - The SQL statement to which variables will be bound.
	 * @throws SQLException
	 * @throws ServerArchipelException
	 */
	private void bindVariablesForCountingUniqueItemsPoolToRag(
			final RagInBatchSelectionDTO selection,
			final PreparedStatement stmt) throws SQLException, ServerArchipelException
	{
		// Placeholders are bound strictly in the order the count query appended them: business
		// unit, product/size, end-of-rent dates, last-scan dates, pool-type customer values, flag,
		// rag reason, then excluded statuses and stays. Any change to a condition in
		// getCountOfUniqueItemsToRagPool must be mirrored here, or values shift onto the wrong
		// placeholders.
		int index = 1;
		
		stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
				
		if (selection.getMinProductCode() != null && selection.getMaxProductCode() != null)
		{	
			stmt.setString(index++, selection.getMinProductCode());
			stmt.setString(index++, selection.getMaxProductCode());
			
			if (selection.getMinSizeCode() != null && selection.getMaxSizeCode() != null)
			{
				stmt.setString(index++, selection.getMinSizeCode());
				stmt.setString(index++, selection.getMaxSizeCode());
			}
		}
		
		if (selection.getMinDate() != null && selection.getMaxDate() != null)
		{
			stmt.setDate(index++, selection.getMinDate());
			stmt.setDate(index++, selection.getMaxDate());
		}
	
		if (selection.getMinLastScannedDate() != null && selection.getMaxLastScannedDate() != null)
		{
			stmt.setDate(index++, selection.getMinLastScannedDate());
			stmt.setDate(index++, selection.getMaxLastScannedDate());
		}
		
		if (selection.getPoolType() == 2)
		{
			stmt.setLong(index++, selection.getCustomerRelatedID());
		}
		else if (selection.getPoolType() == 3
				&& selection.getMinCustomerNo() > -1 && selection.getMaxCustomerNo() > -1)
		{
			stmt.setLong(index++, selection.getMinCustomerNo());
			stmt.setLong(index++, selection.getMaxCustomerNo());
			
			if (selection.getMinDepartmentNo() > -1 && 
					selection.getMaxDepartmentNo() > -1)
			{
				stmt.setLong(index++, selection.getMinDepartmentNo());
				stmt.setLong(index++, selection.getMaxDepartmentNo());
			}
		}
		
		if(selection.getFlag() != null)
		{
			stmt.setLong(index++, selection.getFlag().getID());
			stmt.setDate(index++, selection.getMinFlagDate());
			stmt.setDate(index++, selection.getMaxFlagDate());
		}
		// This test must stay identical to the flag passed to getRagReasonWhereClauseForRagInBatch
		// in the pool query, since that clause holds exactly one placeholder.
		if (selection.getPoolType() != 1 && selection.getRagReason() != null)
        {
            stmt.setLong(index++, selection.getRagReason().getID());
        }
		// bindExcludedStatuses returns the next free index, which bindIncludedStays continues
		// from, so the status placeholders must come before the stay placeholders, just as the
		// WHERE text is assembled.
		index = bindExcludedStatuses(selection, stmt, index);
        bindIncludedStays(selection, stmt, index);
	}
	
	
	/**
	 * Queries the database to count the stock unique items
	 * that match the rag-in-batch selection.
	 * @see    IPDUniqueItem#getCountOfUniqueItemsToRagStock(RagInBatchSelectionDTO)
	 */
	@Override
	public int getCountOfUniqueItemsToRagStock(
			final RagInBatchSelectionDTO selection) throws ServerArchipelException
	{
	
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sqlTables = " UNIQUEITEM ";
			
			// CUSTOMER is joined when a customer number range is given or a stock customer is set;
			// the stock type 2/3 conditions and the rag reason clause refer to it.
			if ((selection.getMinCustomerNo() > -1 && selection.getMaxCustomerNo() > -1) || 
					selection.getCustomerStockRelatedID() > 0)
				sqlTables += ", CUSTOMER ";
			
			String sqlWhere =
				" UNIQUEITEM.POOLITEM = 0 and " +
				"UNIQUEITEM.BUSINESSUNIT_ID = ?  " +
				"and UNIQUEITEM.STATUS_ID = "
				+ this.getStatusInStockID();
						
			if (selection.getStockType() == 1)
				sqlWhere += " and UNIQUEITEM.RELATEDCUSTOMER_ID is null ";
			if (selection.getStockType() == 2)
				sqlWhere += " and UNIQUEITEM.RELATEDCUSTOMER_ID = ?  " +
						"and CUSTOMER.CUSTOMER_ID = ? " +
						"and UNIQUEITEM.CUSTOMEROWNED = 'N'"; 
			if (selection.getStockType() == 3)
				sqlWhere += " and UNIQUEITEM.RELATEDCUSTOMER_ID = ?  " +
						"and CUSTOMER.CUSTOMER_ID = ? " +
						"and UNIQUEITEM.CUSTOMEROWNED = 'Y'";
			
			// The location condition goes into the WHERE text before the product/size clause, so
			// its value is bound before the product codes.
			if (selection.getLocationID() > 0)
			{
				sqlWhere += " and UNIQUEITEMFIXEDINFO.STOCKROOMLOCATION_ID = ? ";
				
				// Without a quality grade range the fixed info table is not joined below
				if (selection.getMinQualityGradeCode() == null || selection.getMaxQualityGradeCode() == null)
				{
					sqlTables += ", UNIQUEITEMFIXEDINFO ";
					sqlWhere += " and UNIQUEITEMFIXEDINFO.UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID ";
				}
			}

			sqlTables += getProductSizeSqlTablesForRagInBatch(selection);
			sqlWhere += getProductSizeSqlWhereForRagInBatch(selection);

			// When a quality grade range is given, UNIQUEITEMFIXEDINFO is added here together with
			// QUALITYGRADE, which is why the location branch above skips adding it.
			if (selection.getMinQualityGradeCode() != null && selection.getMaxQualityGradeCode() != null)
			{
				sqlTables += ", UNIQUEITEMFIXEDINFO left outer join QUALITYGRADE on " +
						"QUALITYGRADE.QUALITYGRADE_id = UNIQUEITEMFIXEDINFO.QUALITYGRADE_ID ";
				
				sqlWhere += " and UNIQUEITEMFIXEDINFO.UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID and " +
						"QUALITYGRADE.CODE >= ? and QUALITYGRADE.CODE <= ? ";
			}
			
			if (selection.getMinLastScannedDate() != null &&
					selection.getMaxLastScannedDate() != null)
			{
				sqlWhere += " and UNIQUEITEM.LASTSCANDATE >= ? " +
						"and UNIQUEITEM.LASTSCANDATE <= ? ";
			}
			
			if (selection.getMinCustomerNo() > -1 && selection.getMaxCustomerNo() > -1)
				sqlWhere += " and UNIQUEITEM.RELATEDCUSTOMER_ID = CUSTOMER.CUSTOMER_ID  " +				
				"and CUSTOMER.CUSTOMERNUMBER >= ? " +
					        "and CUSTOMER.CUSTOMERNUMBER <= ? ";
			// The rag reason clause uses CUSTOMER, which is only in the FROM list when the
			// condition at the top of this method holds; the binder checks the same condition
			// before binding the reason ID.
			sqlWhere += getRagReasonWhereClauseForRagInBatch(
					selection.getCustomerStockRelatedID() > -1 && selection.getRagReason() != null);
			
			sqlWhere += getStaySqlWhereForRagInBatch(selection);
	
			String sqlStatement = "select COUNT(1) from " + sqlTables +
					" where " + sqlWhere;
	
			stmt = con.prepareStatement(sqlStatement);
			bindVariablesForCountingUniqueItemsToRagFromStock(selection, stmt);
			
			rs = stmt.executeQuery();
			rs.next();
			
			return rs.getInt(1);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Binds the variables necessary to count the stock unique items
	 *  to rag.
	 * @param selection [RagInBatchSelectionDTO] (must not be null)
	 *  - The criteria used to select unique items to rag.
	 * @param stmt [PreparedStatement] (must not be null)
	 *  - The SQL statement to which variables will be bound.
	 * @throws SQLException
	 */
	private void bindVariablesForCountingUniqueItemsToRagFromStock(
			final RagInBatchSelectionDTO selection,
			final PreparedStatement stmt) throws SQLException
	{
		// Binding order must follow getCountOfUniqueItemsToRagFromStock exactly: business unit,
		// stock customer, location, product/size, quality grade, last-scan dates, customer number
		// range, rag reason, stays. The location is bound before product/size because its
		// condition is appended to the WHERE text before the product/size clause.
		int index = 1;
		
		stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
				
		if (selection.getStockType() == 2
				|| selection.getStockType() == 3)
		{
			// Stock types 2 and 3 each add two placeholders, the related customer and the customer
			// row, and both take the same ID.
			stmt.setLong(index++, selection.getCustomerStockRelatedID());
			stmt.setLong(index++, selection.getCustomerStockRelatedID());
		}
		
		if (selection.getLocationID() > 0)
		{
			stmt.setLong(index++, selection.getLocationID());
		}
		
		if (selection.getMinProductCode() != null && selection.getMaxProductCode() != null)
		{	
			stmt.setString(index++, selection.getMinProductCode());
			stmt.setString(index++, selection.getMaxProductCode());
			
			if (selection.getMinSizeCode() != null && selection.getMaxSizeCode() != null)
			{
				stmt.setString(index++, selection.getMinSizeCode());
				stmt.setString(index++, selection.getMaxSizeCode());
			}
		}
		
		if (selection.getMinQualityGradeCode() != null && selection.getMaxQualityGradeCode() != null)
		{
			stmt.setString(index++, selection.getMinQualityGradeCode());
			stmt.setString(index++, selection.getMaxQualityGradeCode());
		}
		
		if (selection.getMinLastScannedDate() != null && selection.getMaxLastScannedDate() != null)
		{
			stmt.setDate(index++, selection.getMinLastScannedDate());
			stmt.setDate(index++, selection.getMaxLastScannedDate());
		}
		
		if (selection.getMinCustomerNo() > -1 && selection.getMaxCustomerNo() > -1)
		{
			stmt.setLong(index++, selection.getMinCustomerNo());
			stmt.setLong(index++, selection.getMaxCustomerNo());
		}
		
		// Must match the condition passed to getRagReasonWhereClauseForRagInBatch in the stock
		// query; the rag reason clause adds one placeholder only under this condition.
		if (selection.getCustomerStockRelatedID() > -1 && selection.getRagReason() != null)
        {
            stmt.setLong(index++, selection.getRagReason().getID());
        }	
		bindIncludedStays(selection, stmt, index);
	}
	
	
	/**
	 * Gets a WHERE clause, beginning with " and ",
	 * that restricts the product query using the
	 * Product code range and the Size code range
	 * if it was specified on the criteria DTO.
	 * @param selection [RagInBatchSelectionDTO] (must not be null)
	 *  - The criteria DTO containing the desired
	 *  Product and Size code ranges.
	 * @return [String] - A WHERE clause (never null).
	 */
	private String getProductSizeSqlWhereForRagInBatch(
			final RagInBatchSelectionDTO selection)
	{
		String sqlWhere = "";
		
		// The product join condition and code range apply only when both product bounds are set.
		// The size range also needs the product range, because it is nested inside it; the binder
		// nests the same way.
		if (selection.getMinProductCode() != null && selection.getMaxProductCode() != null)
		{	
			sqlWhere =  " and UNIQUEITEM.PRODUCT_ID = PRODUCT.PRODUCT_ID " +
					" and PRODUCT.CODE >= ?  and PRODUCT.CODE <= ? ";
			
			if (selection.getMinSizeCode() != null && selection.getMaxSizeCode() != null)
			{
				sqlWhere += " and UNIQUEITEM.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID " +
						" and SIZEDEFINITION.CODE >= ?  and SIZEDEFINITION.CODE <= ? ";
			}
		}
		
		return sqlWhere;
	}
	
	/**
	 * Gets a WHERE clause, beginning with " and ", that keeps customers
	 * without rag reasons or with the selected rag reason.
	 * @param shouldFilterOnRagReason [boolean] - Whether to filter at all.
	 * @return [String] - A WHERE clause, empty when not filtering.
	 */
	private String getRagReasonWhereClauseForRagInBatch(final boolean shouldFilterOnRagReason)
    {
        if (!shouldFilterOnRagReason)
        {
            return "";
        }
        // The clause refers to CUSTOMER.CUSTOMER_ID, so it only works when CUSTOMER is in the FROM
        // list. A customer with no rag reasons at all is kept; a customer with rag reasons is kept
        // only if one of them matches the bound reason. The single placeholder is the rag reason
        // ID.
        return "   and (not exists         " +
                "(select 1            from CUSTOMERRAGREASON CRG           where CRG.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID) " +
                "\t\t\t\t \t" +
                "or exists         (select 1            from CUSTOMERRAGREASON CRG           where CRG.RAGREASON_ID = ?             and CRG.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID)) ";
    }
	
	/**
	 * Queries the database to count the unique items in circulation
	 * that match the rag-in-batch selection.
	 * @see    IPDUniqueItem#getCountOfUniqueItemsToRagInCirculation(RagInBatchSelectionDTO)
	 */
	@Override
	public int getCountOfUniqueItemsToRagInCirculation(
			final RagInBatchSelectionDTO selection) throws ServerArchipelException
	{
	
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sqlTables = " UNIQUEITEM ";
			String sqlWhere = " UNIQUEITEM.POOLITEM = 2 and UNIQUEITEM.BUSINESSUNIT_ID = ? " +
						"and UNIQUEITEM.STATUS_ID in (" + this.getStatusAssignedID()
						+ ", " + getStatusInCirculationID() + ") ";
	
			sqlTables += getProductSizeSqlTablesForRagInBatch(selection);
			sqlWhere += getProductSizeSqlWhereForRagInBatch(selection);
			
			// UNIQUEITEMFIXEDINFO is joined once, whether it is needed for the end-of-rent dates,
			// the quality grade, or both.
			if ((selection.getMinDate() != null 
					&& selection.getMaxDate() != null)
					|| 
					(selection.getMinQualityGradeCode() != null &&
						selection.getMaxQualityGradeCode() != null))
			{
				sqlTables += ", UNIQUEITEMFIXEDINFO ";
				
				if (selection.getMinQualityGradeCode() != null && selection.getMaxQualityGradeCode() != null)
				{
					sqlTables += " left outer join QUALITYGRADE on " +
							"QUALITYGRADE.QUALITYGRADE_id = UNIQUEITEMFIXEDINFO.QUALITYGRADE_ID ";
				}
				
				sqlWhere += " and UNIQUEITEMFIXEDINFO.UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID ";
				
				if (selection.getMinDate() != null && selection.getMaxDate() != null)
				{					
					sqlWhere += " and UNIQUEITEMFIXEDINFO.ENDDATEFULLRENT >= ? and " +
							"UNIQUEITEMFIXEDINFO.ENDDATEFULLRENT <= ? ";
				}
				if (selection.getMinQualityGradeCode() != null && selection.getMaxQualityGradeCode() != null)
				{
					sqlWhere += " and QUALITYGRADE.CODE >= ? and QUALITYGRADE.CODE <= ?"; 
				}
			}
			
			if (selection.getMinLastScannedDate() != null &&
					selection.getMaxLastScannedDate() != null)
			{
				sqlWhere += " and UNIQUEITEM.LASTSCANDATE >= ? " +
						"and UNIQUEITEM.LASTSCANDATE <= ? ";
			}
			
			// In-circulation items must be linked to a wearer and a customer through
			// UNIQUEITEMNONPOOL, so items without that chain are not counted.
			sqlTables += ", UNIQUEITEMNONPOOL, CUSTOMER, WEAREREMPLOYMENT, WEARER ";
			sqlWhere += " and UNIQUEITEM.UNIQUEITEM_ID = UNIQUEITEMNONPOOL.UNIQUEITEM_ID " +
					" and UNIQUEITEMNONPOOL.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID " +
					" and WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID " +
					" and WEARER.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ";
			
			if (selection.getMinCustomerNo() > -1 && selection.getMaxCustomerNo() > -1)
			{
				sqlWhere += " and CUSTOMER.CUSTOMERNUMBER >= ? " +
						"and CUSTOMER.CUSTOMERNUMBER <= ? ";
			}
			if (selection.getMinWearerNo() > -1 && selection.getMaxWearerNo() > -1)
			{
				sqlWhere += " and WEARER.WEARERNUMBER >= ?  " +
						"and WEARER.WEARERNUMBER <= ? ";
			}
			if (selection.getMinWearerEmpNo() > -1 && selection.getMaxWearerEmpNo() > -1)
			{
				sqlWhere += " and WEAREREMPLOYMENT.SEQUENCENUMBER >= ? " +
						"and WEAREREMPLOYMENT.SEQUENCENUMBER <= ? ";
			}
				
			if (selection.getMinDepartmentNo() > -1 && 
					selection.getMaxDepartmentNo() > -1)
			{
				sqlTables += ", DEPARTMENT, DISTRIBUTIONPOINT ";
				
				sqlWhere += " and WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = " +
						"DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID " +
						" and DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID " +
						" and DEPARTMENT.DEPARTMENTNUMBER >= ? and DEPARTMENT.DEPARTMENTNUMBER <= ? ";
			}
			
			// The flag clause can refer to WEARER and WEAREREMPLOYMENT, which are always joined in
			// this query.
			sqlWhere += getFlagWhereClauseForRagInBatch(selection);
			sqlWhere += getRagReasonWhereClauseForRagInBatch(
			        selection.getRagReason() != null);
			
            sqlWhere += getStatusSqlWhereForRagInBatch(selection);
            sqlWhere += getStaySqlWhereForRagInBatch(selection);
			
			String sqlStatement = "select COUNT(1) from " + sqlTables +
					" where " + sqlWhere;
	
			stmt = con.prepareStatement(sqlStatement);
			bindVariablesForCountingUniqueItemsInCirculationToRag(selection, stmt);
			
			rs = stmt.executeQuery();
			rs.next();
			
			return rs.getInt(1);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Gets a WHERE clause, beginning with " and ",
	 * that restricts the flag query using the
	 * flag criteria on the criteria DTO.
	 * @param selection [RagInBatchSelectionDTO] (must not be null)
	 *  - The criteria DTO containing the desired
	 *  flag criteria.
	 * @return [String] - A WHERE clause (never null).
	 */
	private String getFlagWhereClauseForRagInBatch(
				final RagInBatchSelectionDTO selection)
	{
		if (selection.getFlag() != null)
		{
			// Flag type 1 checks item flags (3 placeholders), 2 wearer or wearer-employment flags
			// (6 placeholders), and 3 any of these (9 placeholders). Each group is bound as flag
			// ID, minimum date, maximum date. Any other type adds no condition.
			if(selection.getFlagType() == 1)
				return " and UNIQUEITEM.UNIQUEITEM_ID in (select " +
					"UNIQUEITEMFLAG.UNIQUEITEM_ID from  " +
					"UNIQUEITEMFLAG WHERE UNIQUEITEMFLAG.FLAG_ID = ? " +
					" and UNIQUEITEMFLAG.STARTDATE >= ? " +
					"and UNIQUEITEMFLAG.STARTDATE <= ? ) ";
				
			else if(selection.getFlagType() == 2)
				return " and ((WEARER.FLAG_ID = ? and WEARER.FLAGSTARTDATE >= ? and        WEARER.FLAGSTARTDATE <= ?) " +
					"or (WEAREREMPLOYMENT.FLAG_ID = ? and        WEAREREMPLOYMENT.FLAGSTARTDATE >= ? and        WEAREREMPLOYMENT.FLAGSTARTDATE <= ?)) ";
				
			else if(selection.getFlagType() == 3)			
				return " and ((UNIQUEITEM.UNIQUEITEM_ID in        (select UNIQUEITEMFLAG.UNIQUEITEM_ID             from UNIQUEITEMFLAG " +
					"           where UNIQUEITEMFLAG.FLAG_ID = ?              and UNIQUEITEMFLAG.STARTDATE >= ?              and UNIQUEITEMFLAG.STARTDATE <= ?)) or " +
					"       (WEARER.FLAG_ID = ? and WEARER.FLAGSTARTDATE >= ? and        WEARER.FLAGSTARTDATE <= ?) or " +
					"(WEAREREMPLOYMENT.FLAG_ID = ? and        WEAREREMPLOYMENT.FLAGSTARTDATE >= ? and        WEAREREMPLOYMENT.FLAGSTARTDATE <= ?))";			
		}
		return "";
	}
}

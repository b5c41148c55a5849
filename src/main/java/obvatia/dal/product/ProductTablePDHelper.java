package obvatia.dal.product;

import obvatia.dto.issueworkordersinbatch.DTOWorkOrderProductSelectionFilter;

/** SQL fragments on the PRODUCT table that product selections add to their where clause. */
public final class ProductTablePDHelper
{
	private ProductTablePDHelper()
	{
	}

	/**
	 * Keeps the products whose group's activity the customer has with the given business units.
	 * Binds: customer, then processing BU, then internal processing BU, then (withInvoiceBU) the
	 * invoice BU. With processingBUFixed the processing BU must match and the internal or invoice
	 * BU too; without it any one of them is enough.
	 */
	public static String getInternalCalcFilterSql(boolean withInvoiceBU, boolean processingBUFixed)
	{
		// With withInvoiceBU and without processingBUFixed this reads "PROCESS = ? or (INTERNAL =
		// ? or INVOICE = ?)". The parentheses make "and" apply to the whole pair when the
		// processing BU is fixed.
		return " and exists (select 1 from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG "
				+ " where CA.CUSTOMER_ID = ? and CA.ACTIVITY_ID = PG.ACTIVITY_ID and PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID "
				+ " and (CA.PROCESSBUSINESSUNIT_ID = ? " + (processingBUFixed ? "and" : "or")
				+ " (CA.INTERNALPROCESSINGBU_ID = ?" + (withInvoiceBU ? " or CA.INVOICEBUSINESSUNIT_ID = ?" : "") + "))) ";
	}

	/**
	 * Keeps the products ordered on open work orders. Binds: the three work order statuses, the
	 * current business unit, then one value for each filter that is set (processing stockroom,
	 * reference, customer, delivery point, department, wearer) in that order.
	 */
	public static String getSQLStatementForProductsLinkedToWorkOrder(DTOWorkOrderProductSelectionFilter filter)
	{
		StringBuilder sql = new StringBuilder();
		sql.append(" and exists (select 1 from WORKORDER WO, WORKORDERLINE WOL, PRODUCT_LINK PL ")
				.append(" where WOL.WORKORDER_ID = WO.WORKORDER_ID and WOL.PRODUCT_LINK_ID = PL.PRODUCT_LINK_ID ")
				.append(" and PL.PRODUCT_ID = PRODUCT.PRODUCT_ID and WO.STATUS_ID in (?, ?, ?) ");
		// Both branches add exactly one placeholder, so the bind count does not depend on this
		// flag.
		if ( filter.isFilterForWorkOrderProcessedByCurrentBU() )
			sql.append(" and coalesce(WO.INTERNALPROCESSINGBU_ID, WO.BUSINESSUNIT_ID) = ? ");
		else
			sql.append(" and WO.BUSINESSUNIT_ID = ? ");
		// This condition adds no placeholder.
		if ( filter.isFilterForPersonalizedGarments() )
			sql.append(" and WO.WEAREREMPLOYMENT_LINK_ID is not null ");
		if ( filter.getFilterForWorkOrderProcessingStockroom() > 0 )
			sql.append(" and WO.PROCESSINGSTOCKROOM_ID = ? ");
		// An empty reference counts as unset, so the caller binds it only when non-empty.
		if ( filter.getFilterForWorkOrderReference() != null && !filter.getFilterForWorkOrderReference().isEmpty() )
			sql.append(" and WO.REFERENCENUMBER = ? ");
		if ( filter.getFilterForCustomer() > 0 )
			sql.append(" and exists (select 1 from CUSTOMER_LINK CL where CL.CUSTOMER_LINK_ID = WO.CUSTOMER_LINK_ID and CL.CUSTOMER_ID = ?) ");
		// Each set filter adds one placeholder, and the caller binds them in this order.
		if ( filter.getFilterForDeliveryPoint() > 0 )
			sql.append(wearerEmploymentCondition("WE.DELIVERYPOINT_ID"));
		if ( filter.getFilterForDepartment() > 0 )
			sql.append(wearerEmploymentCondition("WE.DISTRIBUTIONPOINT_ID"));
		if ( filter.getFilterForWearer() > 0 )
			sql.append(wearerEmploymentCondition("WE.WEARER_ID"));
		// Closes the outer exists.
		return sql.append(") ").toString();
	}

	private static String wearerEmploymentCondition(String column)
	{
		return " and exists (select 1 from WEAREREMPLOYMENT_LINK WEL, WEAREREMPLOYMENT WE "
				+ " where WEL.WEAREREMPLOYMENT_LINK_ID = WO.WEAREREMPLOYMENT_LINK_ID and WE.WEAREREMPLOYMENT_ID = WEL.WEAREREMPLOYMENT_ID "
				+ " and " + column + " = ?) ";
	}
}

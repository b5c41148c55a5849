/*
 * Records stock issued against an open stock transfer. It looks up the transfer line that matches
 * the header, product, size, grade, customer and unique-coding keys. It then either creates that
 * line with the shipped quantity or adds the quantity to the existing line, and for a scanned
 * unique item it adds a row that points at the line. The current server session supplies the user
 * stamped on the line. Data goes through the two data access fields, and a ServerArchipelException
 * raised inside ends the call with a logged message and false.
 */
package obvatia.bl.garment;

import java.sql.Timestamp;

import org.springframework.stereotype.Component;

import obvatia.bl.HelperService;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.garment.IPDStockTransferLine;
import obvatia.dal.garment.IPDStockTransferUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Books issued stock on the lines of an open stock transfer. */
@Component
public class StockTransferHelper
{
	private IPDStockTransferLine pdStockTransferLine;
	private IPDStockTransferUniqueItem pdStockTransferUniqueItem;

	/**
	 * Key columns for the line lookup, in the same order as the values array built in
	 * updateTransferStock; the 7 passed with them is their count.
	 */
	private static final String[] LINE_FIELDS = { "STOCKTRANSFERHEADER_ID", "PRODUCT_LINK_ID", "SIZEDEFINITION_LINK_ID",
			"QUALITYGRADE_ID", "CUSTOMER_LINK_ID", "CUSTOMEROWNED", "UNIQUELYCODED" };

	/**
	 * Adds the quantity to the transfer's line for product, size and grade (customer related
	 * lines carry the customer when billed to it), creating the line when there is none; a
	 * scanned unique item (not a generated quantity) also gets its unique item row on the line.
	 * False when the transfer could not be updated.
	 */
	public boolean updateTransferStock(int quantity, long customerRelatedID, long productID, long sizeDefinitionID,
			long qualityGradeID, long stockTransferHeaderID, String primaryID, boolean forUnique,
			boolean isBillToCustomerRelated, boolean isGenerate, boolean hasPrimaryID)
	{
		Session session = ServerSessionMgr.getCurrentSession();
		// Unique-item lines are keyed with 2 and others with 0, so unique and counted stock of the
		// same product never share a line.
		long uniquelyCoded = forUnique ? 2L : 0L;
		// The customer is part of the key only for a billed-to-customer transfer with a positive
		// id; for example, id 0 or a transfer not billed to the customer both give a line without
		// customer.
		Long customerID = isBillToCustomerRelated && customerRelatedID > 0 ? Long.valueOf(customerRelatedID) : null;
		try
		{
			// CUSTOMEROWNED is "N" here to match setCustomerOwned(false) below, so a line created
			// by this method is found again by the same lookup.
			Object[] values = { stockTransferHeaderID, productID, sizeDefinitionID, qualityGradeID, customerID, "N", uniquelyCoded };
			long lineID = HelperService.getIDByCode("STOCKTRANSFERLINE", "STOCKTRANSFERLINE_ID", 7, LINE_FIELDS, values);
			StockTransferLine line;
			// A lookup result of 0 or below is treated as no matching line.
			if ( lineID <= 0 )
			{
				line = new StockTransferLine();
				line.setStockTransferHeader(new StockTransferHeader(stockTransferHeaderID));
				line.setProductLink(new ProductLink(productID));
				line.setSizeDefinitionLink(new SizeDefinitionLink(sizeDefinitionID));
				line.setQualityGrade(new QualityGrade(qualityGradeID));
				line.setCustomerLink(customerID != null ? new CustomerLink(customerID) : null);
				line.setCustomerOwned(false);
				line.setUniquelyCoded((int) uniquelyCoded);
				line.setQtyShipped(quantity);
				line.setShippingUser(session.getSysUserProfile());
				line.setTimestamp(new Timestamp(System.currentTimeMillis()));
				line.setSystemUserID(session.getSysUserProfile().getID());
				// create returns the new id, and setting it on the line lets the unique item row
				// below refer to the stored line.
				lineID = pdStockTransferLine.create(line);
				line.setID(lineID);
			}
			else
			{
				line = new StockTransferLine(lineID);
				// Loaded first so the existing total is kept; for example, 5 shipped plus a
				// quantity of 3 stores 8, and the shipping user stays the one who created the
				// line.
				pdStockTransferLine.load(line);
				line.setQtyShipped(line.getQtyShipped() + quantity);
				line.setTimestamp(new Timestamp(System.currentTimeMillis()));
				line.setSystemUserID(session.getSysUserProfile().getID());
				pdStockTransferLine.store(line);
			}
			// Only a real scanned code gets a row; generated quantities and calls without a
			// primary id only raise the line total.
			if ( forUnique && hasPrimaryID && !isGenerate )
			{
				StockTransferUniqueItem stui = new StockTransferUniqueItem();
				stui.setStockTransferHeader(new StockTransferHeader(stockTransferHeaderID));
				stui.setStockTransferLine(line);
				stui.setPrimaryId(primaryID);
				pdStockTransferUniqueItem.create(stui);
			}
			return true;
		}
		catch (ServerArchipelException ex)
		{
			// The exception is logged only and not rethrown; the caller sees false.
			ExceptionHandlerServer.handleWithLogOnly(ex, "Stock transfer " + stockTransferHeaderID + " not updated");
			return false;
		}
	}
}

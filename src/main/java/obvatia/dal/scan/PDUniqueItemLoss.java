package obvatia.dal.scan;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.ors.ORSSql;
import obvatia.dto.invgen.DTOUniqueItemLoss;
import obvatia.exceptions.ServerArchipelException;

/**
 * The losses of pool unique items per customer (UNIQUEITEMLOSS): a loss is invoiced once
 * (INVOICEHEADER_ID); when the item is found again (FOUNDDATE) after that, the loss is credited once
 * (CREDITINVOICEHEADER_ID).
 */
@Repository
public class PDUniqueItemLoss implements IPDUniqueItemLoss
{
	private static final String SELECT = "select UNIQUEITEMLOSS_ID, UNIQUEITEM_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, WEAREREMPLOYMENT_ID, LOSSDATE, PRICE "
			+ "from UNIQUEITEMLOSS ";

	/**
	 * A SQL NULL id reads as -1, since getLong alone would give 0. wasNull must be checked
	 * straight after the getLong.
	 */
	private static long id(ResultSet rs, int i) throws SQLException
	{
		long id = rs.getLong(i);
		return rs.wasNull() ? -1 : id;
	}

	/**
	 * Reads the columns in SELECT's order. A NULL product, size, finishing method or employment
	 * becomes a null reference.
	 */
	private static DTOUniqueItemLoss read(ResultSet rs) throws SQLException
	{
		DTOUniqueItemLoss loss = new DTOUniqueItemLoss();
		int i = 1;
		loss.setUniqueItemLossID(rs.getLong(i++));
		loss.setUniqueItemID(rs.getLong(i++));
		long id = id(rs, i++);
		loss.setProduct(id < 0 ? null : new Product(id));
		id = id(rs, i++);
		loss.setSizeDefinition(id < 0 ? null : new SizeDefinition(id));
		id = id(rs, i++);
		loss.setFinishingMethod(id < 0 ? null : new FinishingMethod(id));
		id = id(rs, i++);
		loss.setWearerEmployment(id < 0 ? null : new WearerEmployment(id));
		loss.setLossDate(rs.getDate(i++));
		loss.setPrice(rs.getDouble(i));
		return loss;
	}

	/**
	 * forPool: the customer's losses up to the invoice date not invoiced yet; otherwise the invoiced
	 * losses whose item was found again by the invoice date and that are not credited yet. The
	 * LOSSFORPOOLMETHOD setting does not change the selection.
	 */
	@Override
	public ArrayList getUniqueItemLossToDirectInvoice(long customerID, Date invoiceDate, boolean forPool, int lossForPoolMethod) throws ServerArchipelException
	{
		// nvl counts a NULL invoice header as not invoiced. trunc drops the time, so a loss at any
		// hour of the invoice date is included.
		if ( forPool )
			return ORSSql.query(SELECT + "where CUSTOMER_ID = ? and trunc(LOSSDATE) <= ? and nvl(INVOICEHEADER_ID, 0) = 0 order by LOSSDATE, UNIQUEITEMLOSS_ID",
					PDUniqueItemLoss::read, customerID, invoiceDate);
		return ORSSql.query(SELECT + "where CUSTOMER_ID = ? and nvl(INVOICEHEADER_ID, 0) > 0 and FOUNDDATE is not null and trunc(FOUNDDATE) <= ? "
				+ "and nvl(CREDITINVOICEHEADER_ID, 0) = 0 order by FOUNDDATE, UNIQUEITEMLOSS_ID", PDUniqueItemLoss::read, customerID, invoiceDate);
	}

	/** Marks the losses (forPool) or their credits as invoiced on the header and line. */
	@Override
	public void setLinesInvoiced(List lines, long invoiceHeaderID, boolean forPool) throws ServerArchipelException
	{
		// A null list marks nothing.
		if ( lines == null )
			return;
		String sql = forPool ? "update UNIQUEITEMLOSS set INVOICEHEADER_ID = ?, INVOICELINE_ID = ? where UNIQUEITEMLOSS_ID = ?"
				: "update UNIQUEITEMLOSS set CREDITINVOICEHEADER_ID = ?, CREDITINVOICELINE_ID = ? where UNIQUEITEMLOSS_ID = ?";
		for ( Object line : lines )
		{
			// Each element must be a DTOUniqueItemLoss or the cast fails.
			DTOUniqueItemLoss loss = (DTOUniqueItemLoss) line;
			// An invoice line id of 0 or less is written as NULL, while the header id is always
			// set.
			ORSSql.update(sql, invoiceHeaderID, loss.getInvoiceLineID() > 0 ? loss.getInvoiceLineID() : null, loss.getUniqueItemLossID());
		}
	}
}

package obvatia.dal.delivery;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ServerArchipelException;

/**
 * Garments lent to a customer outside its contract (UNRELATEDLOAN): per customer, product and
 * size a loan of a date and reference with the quantity lent, and the quantities returned
 * (RETURNEDQTY, booked from soil counts) and billed for loss (BILLEDFORLOSSQTY, booked from
 * invoices). A loan is open while lent exceeds returned plus billed for loss.
 */
@Repository
public class PDUnrelatedLoan extends PersistenceDelegate<UnrelatedLoan> implements IPDUnrelatedLoan
{
	/**
	 * NULL quantities count as 0. For example, lent 10, returned 4 and billed for loss 3 leaves 3
	 * open.
	 */
	private static final String OPEN = "nvl(LOANEDQTY, 0) - nvl(RETURNEDQTY, 0) - nvl(BILLEDFORLOSSQTY, 0)";

	public PDUnrelatedLoan()
	{
		TABLENAME = "UNRELATEDLOAN";
		TABLENAME_ID = "UNRELATEDLOAN_ID";
	}

	/** The loans of the customer's delivery on the date with the reference (its invoice) go. */
	@Override
	public void deleteUnrelatedLoans(Date deliveryDate, String referenceNumber, long customerID) throws ServerArchipelException
	{
		// Every loan of the customer with that date and reference goes, whatever its product and
		// whatever was already returned or billed.
		GarmentJdbc.update("delete from UNRELATEDLOAN where CUSTOMER_ID = ? and LOANDATE = ? and REFERENCENUMBER = ?", customerID, deliveryDate, referenceNumber);
	}

	/** The products and sizes of the customer's loans open on the count date (lent on it or before), one each. */
	@Override
	public List<UnrelatedLoan> getCollectionForSoilTicket(long customerID, Date countDate, boolean fromCleanroomBatch) throws ServerArchipelException
	{
		// A loan without LOANDATE takes the count date and so always counts, which is why the date
		// is bound twice.
		return GarmentJdbc.queryList("select PRODUCT_ID, SIZEDEFINITION_ID from UNRELATEDLOAN where CUSTOMER_ID = ? and nvl(LOANDATE, ?) <= ? and " + OPEN
				+ " > 0 group by PRODUCT_ID, SIZEDEFINITION_ID order by PRODUCT_ID, SIZEDEFINITION_ID", rs -> {
					UnrelatedLoan loan = new UnrelatedLoan();
					loan.setProduct(new Product(rs.getLong(1)));
					loan.setSizeDefinition(new SizeDefinition(rs.getLong(2)));
					return loan;
				}, customerID, countDate, countDate);
	}

	@Override
	public double processUnrelatedLoan(long customerID, long productID, long sizeID, double quantity, String referenceNumber, String column, boolean flag)
			throws ServerArchipelException
	{
		return processUnrelatedLoan(customerID, productID, sizeID, quantity, referenceNumber, column, flag, null);
	}

	/**
	 * Books the quantity in the column (returnedqty or billedforlossqty) of the customer's open loans
	 * of the product and size (lent on the date or before, when given), oldest first, each up to
	 * what it has open. Returns the quantity no loan could take (all callers book on open loans:
	 * flag true).
	 */
	@Override
	public double processUnrelatedLoan(long customerID, long productID, long sizeID, double quantity, String referenceNumber, String column, boolean flag,
			Date date) throws ServerArchipelException
	{
		String col;
		// Only these two fixed column names can reach the SQL text built below.
		if ( "returnedqty".equalsIgnoreCase(column) )
			col = "RETURNEDQTY";
		else if ( "billedforlossqty".equalsIgnoreCase(column) )
			col = "BILLEDFORLOSSQTY";
		else
			throw new ServerArchipelException("Unknown unrelated loan quantity " + column, "Unknown unrelated loan quantity " + column);
		double rest = quantity;
		String sql = "select UNRELATEDLOAN_ID, " + OPEN + " from UNRELATEDLOAN where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and " + OPEN
				+ " > 0" + (date != null ? " and nvl(LOANDATE, ?) <= ?" : "") + " order by LOANDATE, UNRELATEDLOAN_ID";
		GarmentJdbc.RowReader<Object[]> reader = rs -> new Object[] { rs.getLong(1), rs.getDouble(2) };
		List<Object[]> loans = date != null ? GarmentJdbc.queryList(sql, reader, customerID, productID, sizeID, date, date)
				: GarmentJdbc.queryList(sql, reader, customerID, productID, sizeID);
		for ( Object[] loan : loans )
		{
			// A quantity of 0 or less books nothing and comes back unchanged.
			if ( rest <= 0 )
				break;
			// Each loan takes at most what it has open. For example, 7 on loans open 5 and 4 books
			// 5 then 2 and returns 0, while 10 books 5 and 4 and returns 1.
			double booked = Math.min(rest, (Double) loan[1]);
			GarmentJdbc.update("update UNRELATEDLOAN set " + col + " = nvl(" + col + ", 0) + ?, TIMESTAMP = ? where UNRELATEDLOAN_ID = ?", booked,
					new Timestamp(System.currentTimeMillis()), loan[0]);
			rest -= booked;
		}
		return rest;
	}
}

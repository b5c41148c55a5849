package obvatia.stubs.ws;

import java.math.BigInteger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the USAePay card gateway, which cannot be had here. It declines every sale and
 * refund (result code D) unless a test's own call of setApproving(true) makes it approve (result
 * code A, with a reference number and an authorization code). A refund needs the reference number
 * of an approved sale; a refund of amount 0 returns the whole sale.
 */
public final class USAePayGatewayStandIn
{
	/** the answer to one request */
	public static final class Result
	{
		private final String resultCode;
		private final String result;
		private final BigInteger refNum;
		private final String authCode;
		private final double amount;
		private final String error;

		Result(String resultCode, String result, BigInteger refNum, String authCode, double amount, String error)
		{
			this.resultCode = resultCode;
			this.result = result;
			this.refNum = refNum;
			this.authCode = authCode;
			this.amount = amount;
			this.error = error;
		}

		/** A approved, D declined, E error */
		public String getResultCode()
		{
			return resultCode;
		}

		public String getResult()
		{
			return result;
		}

		public BigInteger getRefNum()
		{
			return refNum;
		}

		public String getAuthCode()
		{
			return authCode;
		}

		public double getAmount()
		{
			return amount;
		}

		public String getError()
		{
			return error;
		}
	}

	private static volatile boolean approving;
	private static final AtomicLong refNums = new AtomicLong(1000000);
	private static final Map<BigInteger, Double> approvedSales = new ConcurrentHashMap<>();

	private USAePayGatewayStandIn()
	{
	}

	/** true: sales and refunds are approved from now on; false (the start): declined */
	public static void setApproving(boolean approve)
	{
		approving = approve;
	}

	/** A sale of the amount on the customer's stored card (its profile number). */
	public static Result runCustomerTransaction(String sourceKey, String customerProfile, double amount)
	{
		if (sourceKey == null || sourceKey.isEmpty())
			return new Result("E", "Error", null, null, amount, "Invalid source key");
		BigInteger refNum = BigInteger.valueOf(refNums.incrementAndGet());
		if (!approving)
			return new Result("D", "Declined", refNum, "000000", amount, "Card declined");
		approvedSales.put(refNum, amount);
		return new Result("A", "Approved", refNum, String.format("%06d", refNum.longValue() % 1000000), amount, "Approved");
	}

	/** A refund of the sale with the reference number: the amount, or the whole sale when 0. */
	public static Result runRefund(String sourceKey, BigInteger saleRefNum, double amount)
	{
		if (sourceKey == null || sourceKey.isEmpty())
			return new Result("E", "Error", null, null, amount, "Invalid source key");
		BigInteger refNum = BigInteger.valueOf(refNums.incrementAndGet());
		Double sale = approvedSales.get(saleRefNum);
		if (!approving || sale == null)
			return new Result("D", "Declined", refNum, "000000", amount, sale == null ? "Original transaction not found" : "Refund declined");
		double refund = amount == 0.0 ? sale : amount;
		return new Result("A", "Approved", refNum, String.format("%06d", refNum.longValue() % 1000000), refund, "Approved");
	}

	/** Whether the source key is accepted: any key that is not empty. */
	public static String testSecurityToken(String sourceKey)
	{
		return sourceKey == null || sourceKey.isEmpty() ? "Invalid source key" : "Approved";
	}
}

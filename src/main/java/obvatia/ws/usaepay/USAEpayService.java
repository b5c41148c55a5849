package obvatia.ws.usaepay;

import java.math.BigInteger;
import java.sql.Timestamp;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CreditCardTransaction;
import obvatia.bl.plant.PlantCreditCardEBC;
import obvatia.exceptions.ServerArchipelException;
import obvatia.stubs.ws.USAePayGatewayStandIn;

/**
 * Client of the USAePay gateway with a plant's credentials (its source key). The gateway cannot
 * be had here: the calls go to its stand-in (stubs/). Answers come back as credit card
 * transactions: approval status 1 approved, 3 declined or failed.
 */
public class USAEpayService
{
	public static final int APPROVED = 1;
	public static final int DECLINED = 3;

	private final String sourceKey;
	private final String clientVersion;

	/** creditCardSettings: the plant's PlantCreditCardEBC */
	public USAEpayService(PersistentObject creditCardSettings, String serverVersion)
	{
		// Settings of any other class leave the source key null, and every gateway call then goes
		// out with a null key.
		this.sourceKey = creditCardSettings instanceof PlantCreditCardEBC ? ((PlantCreditCardEBC) creditCardSettings).getSourceKey() : null;
		this.clientVersion = serverVersion;
	}

	/** Charges the transaction's amount to the customer's stored card (its profile number). */
	public CreditCardTransaction runCustomerTransaction(CreditCardTransaction transaction)
	{
		// A transaction without an amount is charged 0.0.
		double amount = transaction.getAmount() != null ? transaction.getAmount().doubleValue() : 0.0;
		USAePayGatewayStandIn.Result result = USAePayGatewayStandIn.runCustomerTransaction(sourceKey, transaction.getProfileNumber(), amount);
		CreditCardTransaction response = toTransaction(result);
		// toTransaction does not carry the profile number, so it is copied from the request.
		response.setProfileNumber(transaction.getProfileNumber());
		// The amount kept is the one the gateway answered, not the one requested.
		response.setAmount(Double.valueOf(result.getAmount()));
		return response;
	}

	/**
	 * Refunds the sale with the reference number: the amount, or all of it when 0. A refund not
	 * approved is answered by an exception with the gateway's answer, as the caller takes any answer
	 * as approved.
	 */
	public CreditCardTransaction runRefundTransaction(BigInteger refNum, double amount) throws ServerArchipelException
	{
		USAePayGatewayStandIn.Result result = USAePayGatewayStandIn.runRefund(sourceKey, refNum, amount);
		// Only result code "A" counts as approved. Any other code, null included, throws with the
		// gateway's result text, so no response is built.
		if ( !"A".equals(result.getResultCode()) )
			throw new ServerArchipelException(result.getResult());
		CreditCardTransaction response = toTransaction(result);
		response.setRefundAmount(result.getAmount());
		return response;
	}

	/** The gateway's answer to the plant's credentials. */
	public String testSecurityToken()
	{
		return USAePayGatewayStandIn.testSecurityToken(sourceKey);
	}

	public String getClientVersion()
	{
		return clientVersion;
	}

	private static CreditCardTransaction toTransaction(USAePayGatewayStandIn.Result result)
	{
		CreditCardTransaction response = new CreditCardTransaction();
		// This is the same rule as the refund check: "A" is APPROVED, and every other code (null
		// too) is DECLINED.
		response.setApprovalStatus("A".equals(result.getResultCode()) ? APPROVED : DECLINED);
		// A missing reference number stays null rather than becoming the text "null".
		response.setTxRefNum(result.getRefNum() != null ? result.getRefNum().toString() : null);
		response.setAuthorizationCode(result.getAuthCode());
		// The response time is the local clock when the answer is converted. The gateway sends no
		// time.
		response.setRespDateTime(new Timestamp(System.currentTimeMillis()));
		response.setRespCodeMessage(result.getResult());
		response.setProcStatusMessage(result.getError());
		return response;
	}
}

/*
 * Answers each request from a static switch rather than from the card: while approving is false
 * every request gets REJECT with reason code 3020, and once it is set every request gets ACCEPT
 * with code 100, unlike a real card gateway, whose decision depends on the card and its issuer.
 * Tokens come from the account number's hash code, and the card expiry is always December three
 * years ahead, not the card's own.
 */
package obvatia.stubs.ws;

import java.math.BigInteger;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import com.freedompay.types.CCAuthReply;
import com.freedompay.types.ReplyMessage;
import com.freedompay.types.RequestMessage;
import com.freedompay.types.TokenCreateReply;
import com.freedompay.types.TokenInformation;

/**
 * Stand-in for the FreedomPay Freeway card gateway, which cannot be had here. It declines every
 * request (decision REJECT, reason code DECLINED_REASON_CODE) unless a test's own call of
 * setApproving(true) makes it accept (decision ACCEPT, reason code 100): an accepted request gets
 * the replies of the services it runs (authorization of the charge amount, token), and
 * the token of its card.
 */
public final class FreedomPayGatewayStandIn
{
	public static final String DECISION_ACCEPT = "ACCEPT";
	public static final String DECISION_REJECT = "REJECT";
	public static final BigInteger ACCEPTED_REASON_CODE = BigInteger.valueOf(100);
	public static final BigInteger DECLINED_REASON_CODE = BigInteger.valueOf(3020);

	private static volatile boolean approving;
	private static volatile RequestMessage lastRequest;
	private static final AtomicInteger authorizationCounter = new AtomicInteger();

	private FreedomPayGatewayStandIn()
	{
	}

	/** true: requests are accepted from now on; false (the start): declined */
	public static void setApproving(boolean approve)
	{
		approving = approve;
	}

	public static boolean isApproving()
	{
		return approving;
	}

	/** the last request submitted */
	public static RequestMessage getLastRequest()
	{
		return lastRequest;
	}

	public static ReplyMessage submit(RequestMessage request)
	{
		lastRequest = request;
		ReplyMessage reply = new ReplyMessage();
		reply.setRequestID(UUID.randomUUID().toString().replace("-", ""));
		String now = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSX").format(ZonedDateTime.now());
		if (!approving)
		{
			reply.setDecision(DECISION_REJECT);
			reply.setReasonCode(DECLINED_REASON_CODE);
			if (request.getCcAuthService() != null)
			{
				CCAuthReply authReply = new CCAuthReply();
				authReply.setReasonCode(DECLINED_REASON_CODE);
				authReply.setRequestDateTime(now);
				reply.setCcAuthReply(authReply);
			}
			return reply;
		}
		reply.setDecision(DECISION_ACCEPT);
		reply.setReasonCode(ACCEPTED_REASON_CODE);
		String amount = request.getPurchaseTotals() != null && request.getPurchaseTotals().getChargeAmount() != null
				? request.getPurchaseTotals().getChargeAmount() : "0";
		if (request.getCcAuthService() != null)
		{
			CCAuthReply authReply = new CCAuthReply();
			authReply.setReasonCode(ACCEPTED_REASON_CODE);
			authReply.setAmount(amount);
			authReply.setAuthorizationCode(String.format("%06d", authorizationCounter.incrementAndGet()));
			authReply.setAuthorizedDateTime(now);
			authReply.setRequestDateTime(now);
			reply.setCcAuthReply(authReply);
		}
		boolean newToken = request.getCard() == null || !"token".equals(request.getCard().getCardType());
		if (request.getTokenCreateService() != null)
		{
			TokenCreateReply tokenReply = new TokenCreateReply();
			tokenReply.setReasonCode(ACCEPTED_REASON_CODE);
			tokenReply.setRequestDateTime(now);
			reply.setTokenCreateReply(tokenReply);
		}
		reply.setTokenInformation(tokenOf(request, newToken, now));
		return reply;
	}

	private static TokenInformation tokenOf(RequestMessage request, boolean newToken, String now)
	{
		String account = request.getCard() != null && request.getCard().getAccountNumber() != null ? request.getCard().getAccountNumber() : "";
		TokenInformation token = new TokenInformation();
		token.setToken(newToken ? "T" + Integer.toHexString(account.hashCode()).toUpperCase() : account);
		token.setNewToken(newToken ? "Y" : "N");
		String last4 = account.length() >= 4 ? account.substring(account.length() - 4) : account;
		token.setAccountNumberMasked("XXXXXXXXXXXX" + last4);
		token.setCardExpirationMonth("12");
		token.setCardExpirationYear(String.valueOf(java.time.Year.now().getValue() + 3));
		token.setTokenExpiration(now);
		return token;
	}
}

/*
 * Runs card work against the Freeway web service. It registers a new card as a token, re-verifies
 * a stored token, and settles open invoices by charging the customer's stored token, either one
 * invoice at a time or grouped per customer. Each flow builds a RequestMessage from common data
 * (store and terminal IDs from plant settings, bill-to data, client metadata) plus its own
 * services and totals, and sends it through callFreewayService. The outcome is then written to the
 * CreditCardTransaction rows and to the SOAP web service log entry keyed by the transaction ID.
 * processCreditCardTransactions picks grouped or single settlement from the
 * GROUPELECTRONICPAYMENTS setting. Calls between public methods go through runThroughProxy(this),
 * and several targets are marked REQUIRES_NEW with commit, so service calls, error statuses and
 * log records are set up to commit apart from the surrounding work.
 */
package obvatia.bl.billing;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCreditCard;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.WebServiceLog;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCustomerCreditCard;
import obvatia.dal.customer.IPDResponseCodeTranslation;
import obvatia.dal.customer.IPDWebServiceLog;
import obvatia.dto.ws.freedompay.BillToCustomerDTO;
import obvatia.dto.ws.freedompay.LoggingDataDTO;
import obvatia.dto.ws.freedompay.ResponseDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ResourceBusyException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebAccessibilityException;
import obvatia.server.ServerVersionCheckMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ABSSystemUtils;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.ws.freedompay.dto.FreedomPayCCTransactionsInfo;
import obvatia.ws.freedompay.wsclient.FreedomPayWSClient;
import obvatia.ws.util.SOAPLoggingHandler;

import com.freedompay.types.ArrayOfItem;
import com.freedompay.types.BillTo;
import com.freedompay.types.CCAuthService;
import com.freedompay.types.CCCaptureService;
import com.freedompay.types.Card;
import com.freedompay.types.ClientMetadata;
import com.freedompay.types.Item;
import com.freedompay.types.Pos;
import com.freedompay.types.PurchaseTotals;
import com.freedompay.types.ReplyMessage;
import com.freedompay.types.RequestMessage;
import com.freedompay.types.ShipFrom;
import com.freedompay.types.ShipTo;
import com.freedompay.types.TokenCreateService;
import com.freedompay.types.TokenInformation;

import java.math.BigInteger;
import java.net.MalformedURLException;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class ProcessCreditCardTransactionFreedomPay extends ProcessCreditCardTransactionElectronicPayment {

    /**
     * Only this exact decision string counts as success; any other value, including null, sends
     * every flow down its error branch.
     */
    private static final String DECISION_ACCEPT = "ACCEPT";
    // If reason code is 100 means that the request was successfully processed
    private static final int REASON_CODE_OK = 100;
    /**
     * Separators placed between the parts of a rejection message: card registration and testing
     * use a line break, payments use a space.
     */
    private static final String NEW_LINE = "\n";
    private static final String SPACE = " ";

    /**
     * Each title is stored as the LoggingDataDTO function, so web service log records show which
     * flow produced them.
     */
    private enum WebServiceLogFunction {
        NEW_CARD("Freedom Pay New Card"), TEST_CARD("Freedom Pay Test Card"), PAYMENT("Freedom Pay Payment");

        private String title;

        WebServiceLogFunction(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Read only by getMessageBasedOnReasonCode, to turn a numeric reason code into a stored
     * description.
     */
    private IPDResponseCodeTranslation pdResponseCodeTranslation;
    /**
     * Used to find and rewrite the SOAP log entry whose key is the credit card transaction ID.
     */
    private IPDWebServiceLog pdWebServiceLog;
    /**
     * Persists the customer card, but only when a payment reply reports a new token;
     * processNewCard and processTestCard leave saving to their caller.
     */
    private IPDCustomerCreditCard pdCustomerCreditCard;
    /**
     * Supplies the tax sums used for purchase totals and the item lines with their LINE_TOTAL and
     * LINE_TAX sums for level-3 data.
     */
    private IPDInvoiceLine pdInvoiceLine;
    private IPDCountry pdCountry;
    private IPDAddress pdAddress;
    /**
     * Source of the version text that getABSSoluteVersion shortens for the client metadata.
     */
    private ServerVersionCheckMgr serverVersionCheckMgr;

    /**
     * Registers a card by sending a zero-amount verify together with a token-create request, then
     * copies token, expiry, token dates and masked number from the reply onto customerCreditCard
     * without persisting it. The returned DTO has a null status message on acceptance and the
     * built rejection text otherwise. Any exception goes to ExceptionHandlerServer.handle; if that
     * returns normally the method returns null.
     */
    public ResponseDTO processNewCard(BillToCustomerDTO billToCustomerDTO, CustomerCreditCard customerCreditCard) throws ServerArchipelException {
        ResponseDTO responseDTO = null;
        ABSResourceBundle resCreditCardPayment = ABSResourceBundle.getBundle("CreditCardPayment_Res");
        try {
            // The transaction row is created before the call because its ID is reused as the log
            // transaction ID, the request invoice number and the key of the web service log entry
            // updated afterwards.
            CreditCardTransaction creditCardTransaction = createCreditCardTransaction(billToCustomerDTO);
            // The service call goes through the proxy so that the REQUIRES_NEW setting declared on
            // callFreewayService is in force for it.
            ReplyMessage replyMessage = runThroughProxy(this).callFreewayService(buildRequestMessageForAuthorizationTransaction(billToCustomerDTO, customerCreditCard, creditCardTransaction.getID(),
                            customerCreditCard.getCardType().getTitle()),
                            buildLoggingDataDTO(billToCustomerDTO.getCustomerNumber(), creditCardTransaction.getID(), ProcessCreditCardTransactionFreedomPay.WebServiceLogFunction.NEW_CARD.getTitle()));
            String procStatusMessage = null;
            // On acceptance the reply is expected to carry token information and a token-create
            // reply; both are read without null checks.
            if (DECISION_ACCEPT.equals(replyMessage.getDecision())) {
                updateCreditCardTransactionWhenSuccess(creditCardTransaction, replyMessage, customerCreditCard.getCardType().getCode());
                TokenInformation tokenInformation = replyMessage.getTokenInformation();
                customerCreditCard.setToken(tokenInformation.getToken());
                // Expiry month and year arrive as text; a non-numeric value raises
                // NumberFormatException, which the catch below hands to the exception handler.
                customerCreditCard.setCardExpiryMonth(Integer.parseInt(tokenInformation.getCardExpirationMonth()));
                customerCreditCard.setCardExpiryYear(Integer.parseInt(tokenInformation.getCardExpirationYear()));
                // The pattern expects seven fractional-second digits and a zone offset; only the
                // calendar date part is kept.
                customerCreditCard.setTokenCreateDate(parseDate(replyMessage.getTokenCreateReply().getRequestDateTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSSSSSX"));
                customerCreditCard.setTokenExpiryDate(parseDate(tokenInformation.getTokenExpiration(), "yyyy-MM-dd'T'HH:mm:ss.SSSSSSSX"));
                customerCreditCard.setMaskedCardNumber(tokenInformation.getAccountNumberMasked());
            } else {
                // Marks the transaction as failed and returns the built reason text, whose parts
                // are separated by line breaks here.
                procStatusMessage = updateCreditCardTransactionWhenError(creditCardTransaction, replyMessage, NEW_LINE, null, resCreditCardPayment);
            }
            // A null procStatusMessage on success overwrites any earlier message on the log entry;
            // the decision is written as the log code.
            updateWebServiceLog(creditCardTransaction.getID(), replyMessage.getDecision(), procStatusMessage, null);
            // Callers treat a null status message as acceptance.
            responseDTO = new ResponseDTO(customerCreditCard, procStatusMessage);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return responseDTO;
    }

    /**
     * Re-verifies a card that already has a token, using a zero-amount verify on that token.
     * Expiry and masked number are refreshed on every acceptance, but the token and its dates only
     * change when the reply flags a new token. Error handling and the return value follow
     * processNewCard.
     */
    public ResponseDTO processTestCard(BillToCustomerDTO billToCustomerDTO, CustomerCreditCard customerCreditCard) throws ServerArchipelException {
        ResponseDTO responseDTO = null;
        ABSResourceBundle resCreditCardPayment = ABSResourceBundle.getBundle("CreditCardPayment_Res");
        try {
            CreditCardTransaction creditCardTransaction = createCreditCardTransaction(billToCustomerDTO);
            ReplyMessage replyMessage = runThroughProxy(this).callFreewayService(buildRequestMessageForTestCardTransaction(billToCustomerDTO, customerCreditCard, creditCardTransaction.getID(),
                            customerCreditCard.getCardType().getTitle()),
                            buildLoggingDataDTO(billToCustomerDTO.getCustomerNumber(), creditCardTransaction.getID(), ProcessCreditCardTransactionFreedomPay.WebServiceLogFunction.TEST_CARD.getTitle()));
            String procStatusMessage = null;
            if (DECISION_ACCEPT.equals(replyMessage.getDecision())) {
                updateCreditCardTransactionWhenSuccess(creditCardTransaction, replyMessage, customerCreditCard.getCardType().getCode());
                TokenInformation tokenInformation = replyMessage.getTokenInformation();
                // The null check is redundant with the equals call but keeps the condition
                // explicit: only the exact value "Y" replaces the stored token.
                if (tokenInformation.getNewToken() != null && "Y".equals(tokenInformation.getNewToken())) {
                    readNewTokenInformation(customerCreditCard, replyMessage, tokenInformation);
                }
                // Unlike the token, expiry and mask are overwritten on every accepted reply.
                customerCreditCard.setCardExpiryMonth(Integer.parseInt(tokenInformation.getCardExpirationMonth()));
                customerCreditCard.setCardExpiryYear(Integer.parseInt(tokenInformation.getCardExpirationYear()));
                customerCreditCard.setMaskedCardNumber(tokenInformation.getAccountNumberMasked());
            } else {
                procStatusMessage = updateCreditCardTransactionWhenError(creditCardTransaction, replyMessage, NEW_LINE, null, resCreditCardPayment);
            }
            updateWebServiceLog(creditCardTransaction.getID(), replyMessage.getDecision(), procStatusMessage, null);
            responseDTO = new ResponseDTO(customerCreditCard, procStatusMessage);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return responseDTO;
    }

    /**
     * Charges one invoice on the stored token. amountToPay must hold CHARGE and TOTAL, which feed
     * the purchase totals and the tax share. On acceptance the DTO carries the masked number and
     * the authorized amount read from the auth reply; on rejection these stay "" and 0.0 and the
     * status message is filled. Returns null only when an exception was handled without being
     * rethrown.
     */
    public ResponseDTO processPaymentWithCard(CreditCardTransaction creditCardTransaction, CustomerCreditCard customerCreditCard,
                    Map<Amount, Double> amountToPay, ABSResourceBundle resCreditCardPayment, ProxyCallbackProgressListener proxyPL,
                    ScheduledProcessLogFile logProcessing, ABSResourceBundle res) throws ServerArchipelException {
        ResponseDTO responseDTO = null;
        try {
            ReplyMessage replyMessage = runThroughProxy(this).callFreewayService(
                            buildRequestMessageForPaymentTransaction(creditCardTransaction, customerCreditCard.getToken(), customerCreditCard.getCardType().getTitle(),
                                            customerCreditCard.getMaskedCardNumber(), amountToPay, proxyPL, logProcessing, res),
                            buildLoggingDataDTO(creditCardTransaction.getCustomer().getNumber(), creditCardTransaction.getID(), ProcessCreditCardTransactionFreedomPay.WebServiceLogFunction.PAYMENT.getTitle()));
            String accountNumberMasked = "";
            String procStatusMessage = null;
            double amount = 0.0;
            if (DECISION_ACCEPT.equals(replyMessage.getDecision())) {
                TokenInformation tokenInformation = replyMessage.getTokenInformation();
                // Builds the response text as masked number, space, month, " / ", year, and sets
                // it on the object before the success update hands that object to the data layer.
                creditCardTransaction.setRespCodeMessage(tokenInformation.getAccountNumberMasked() + SPACE + tokenInformation.getCardExpirationMonth() + " / " + tokenInformation.getCardExpirationYear());
                updateCreditCardTransactionWhenSuccess(creditCardTransaction, replyMessage, customerCreditCard.getCardType().getCode());
                // A refreshed token is persisted at once, because the next automatic payment reads
                // the card from storage.
                if (tokenInformation.getNewToken() != null && "Y".equals(tokenInformation.getNewToken())) {
                    readNewTokenInformation(customerCreditCard, replyMessage, tokenInformation);
                    pdCustomerCreditCard.store(customerCreditCard);
                }
                accountNumberMasked = tokenInformation.getAccountNumberMasked();
                // The reply amount is text; Double.valueOf throws on a non-numeric value, which
                // the catch handles.
                amount = Double.valueOf(replyMessage.getCcAuthReply().getAmount());
            } else {
                // Payment rejections are joined with spaces so the message fits a single log line.
                procStatusMessage = updateCreditCardTransactionWhenError(creditCardTransaction, replyMessage, SPACE, null, resCreditCardPayment);
            }
            updateWebServiceLog(creditCardTransaction.getID(), replyMessage.getDecision(), procStatusMessage, null);
            responseDTO = new ResponseDTO(customerCreditCard, procStatusMessage);
            // These two values feed the payment DTO built later in buildPaymentProcessingDTO.
            responseDTO.setAccountNumberMasked(accountNumberMasked);
            responseDTO.setAmount(amount);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return responseDTO;
    }

    /**
     * Charges several invoices of one customer as a single request that is keyed and logged on
     * headerCCT. On acceptance every transaction in the list gets the same response text and
     * success update; on rejection the header and the list are marked failed in one status update.
     * The return contract matches processPaymentWithCard.
     */
    public ResponseDTO processGroupedPaymentWithCard(CreditCardTransaction headerCCT, List<CreditCardTransaction> creditCardTransactions, CustomerCreditCard customerCreditCard,
                    FreedomPayCCTransactionsInfo groupedCCTsInfo, ABSResourceBundle resCreditCardPayment, ProxyCallbackProgressListener proxyPL,
                    ScheduledProcessLogFile logProcessing, ABSResourceBundle res) throws ServerArchipelException {
        ResponseDTO responseDTO = null;
        try {
            ReplyMessage replyMessage = runThroughProxy(this).callFreewayService(
                            buildRequestMessageForGroupedPaymentTransaction(headerCCT, creditCardTransactions, customerCreditCard.getToken(), customerCreditCard.getCardType().getTitle(),
                                            customerCreditCard.getMaskedCardNumber(), groupedCCTsInfo, proxyPL, logProcessing, res),
                            buildLoggingDataDTO(headerCCT.getCustomer().getNumber(), headerCCT.getID(), ProcessCreditCardTransactionFreedomPay.WebServiceLogFunction.PAYMENT.getTitle()));
            String accountNumberMasked = "";
            String procStatusMessage = null;
            double amount = 0.0;
            if (DECISION_ACCEPT.equals(replyMessage.getDecision())) {
                TokenInformation tokenInformation = replyMessage.getTokenInformation();
                // One authorization covers the whole group, so each member row receives the same
                // reference number, authorization code and time.
                for (CreditCardTransaction cct : creditCardTransactions) {
                    cct.setRespCodeMessage(tokenInformation.getAccountNumberMasked() + SPACE + tokenInformation.getCardExpirationMonth() + " / " + tokenInformation.getCardExpirationYear());
                    updateCreditCardTransactionWhenSuccess(cct, replyMessage, customerCreditCard.getCardType().getCode());
                }
                if (tokenInformation.getNewToken() != null && "Y".equals(tokenInformation.getNewToken())) {
                    readNewTokenInformation(customerCreditCard, replyMessage, tokenInformation);
                    pdCustomerCreditCard.store(customerCreditCard);
                }
                accountNumberMasked = tokenInformation.getAccountNumberMasked();
                amount = Double.valueOf(replyMessage.getCcAuthReply().getAmount());
            } else {
                // Passing the list lets the data layer mark every grouped transaction, not just
                // the header, with the failure.
                procStatusMessage = updateCreditCardTransactionWhenError(headerCCT, replyMessage, SPACE, creditCardTransactions, resCreditCardPayment);
            }
            updateWebServiceLog(headerCCT.getID(), replyMessage.getDecision(), procStatusMessage, null);
            responseDTO = new ResponseDTO(customerCreditCard, procStatusMessage);
            responseDTO.setAccountNumberMasked(accountNumberMasked);
            responseDTO.setAmount(amount);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return responseDTO;
    }

    /**
     * Copies a new token and its expiry from the token information. The creation date is taken
     * from the auth reply's request time, because payment and test replies are read from
     * ccAuthReply rather than a token-create reply; ccAuthReply must therefore be present.
     */
    private void readNewTokenInformation(CustomerCreditCard customerCreditCard, ReplyMessage replyMessage, TokenInformation tokenInformation) {
        customerCreditCard.setToken(tokenInformation.getToken());
        customerCreditCard.setTokenExpiryDate(parseDate(tokenInformation.getTokenExpiration(), "yyyy-MM-dd'T'HH:mm:ss.SSSSSSSX"));
        customerCreditCard.setTokenCreateDate(parseDate(replyMessage.getCcAuthReply().getRequestDateTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSSSSSX"));
    }

    /**
     * Inserts a fresh transaction row for card registration or testing, with the business unit
     * taken from the customer's default BU ID, today's creation date and the bill-to customer
     * link. Callers rely on getID() after this returns.
     */
    private CreditCardTransaction createCreditCardTransaction(BillToCustomerDTO billToCustomerDTO) throws ServerArchipelException {
        CreditCardTransaction creditCardTransaction = new CreditCardTransaction();
        creditCardTransaction.setBusinessUnit(new BusinessUnit(billToCustomerDTO.getCustomerDefaultBUID()));
        creditCardTransaction.setCreationDate(new Date(System.currentTimeMillis()));
        creditCardTransaction.setOrigin(9);
        creditCardTransaction.setStatus(0);
        creditCardTransaction.setBillToCustomerLink(new CustomerLink(billToCustomerDTO.getCustomerID()));
        // Must run before any request is built, since the ID is read right after for logging and
        // the invoice number.
        pdCreditCardTransaction.create(creditCardTransaction);
        return creditCardTransaction;
    }

    /**
     * Marks the row approved and processed, storing the reply's request ID as reference, the
     * authorization code and time, and the card brand code; cardType is the card type's code,
     * while requests use its title.
     */
    private void updateCreditCardTransactionWhenSuccess(CreditCardTransaction creditCardTransaction, ReplyMessage replyMessage, String cardType) throws ServerArchipelException {
        creditCardTransaction.setApprovalStatus(1);
        creditCardTransaction.setStatus(2);
        creditCardTransaction.setTxRefNum(replyMessage.getRequestID());
        creditCardTransaction.setAuthorizationCode(replyMessage.getCcAuthReply().getAuthorizationCode());
        // The auth time is kept as written: toLocalDateTime drops the offset without converting to
        // another zone.
        creditCardTransaction.setRespDateTime(parseTimestamp(replyMessage.getCcAuthReply().getAuthorizedDateTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSSSSSX"));
        creditCardTransaction.setCardBrand(cardType);
        // Clears any status text left by an earlier failed attempt on the same row.
        creditCardTransaction.setProfileProcStatus(null);
        creditCardTransaction.setProcStatusMessage(null);
        pdCreditCardTransaction.updateCreditCardTransactionWhenSuccess(creditCardTransaction);
    }

    /**
     * Builds the rejection text, writes status 3 with the reply's reason code (or null) on the
     * given row and on any rows in the list, and returns the text for the caller's DTO and log.
     * Despite its name, the list holds transaction objects.
     */
    private String updateCreditCardTransactionWhenError(CreditCardTransaction creditCardTransaction, ReplyMessage replyMessage, String errorMessageSeparator,
                    List<CreditCardTransaction> creditCardTransactionIDs, ABSResourceBundle resCreditCardPayment) throws ServerArchipelException {
        String procStatusMessage = buildProcStatusMessage(replyMessage, errorMessageSeparator, resCreditCardPayment);
        // The reason code travels as text; a missing code is passed on as null rather than the
        // string "null".
        String reasonCode = replyMessage.getReasonCode() != null ? String.valueOf(replyMessage.getReasonCode()) : null;
        pdCreditCardTransaction.updateCreditCardTransactionStatuses(creditCardTransaction.getID(), 3,
                        2, procStatusMessage, reasonCode, creditCardTransactionIDs);
        return procStatusMessage;
    }

    /**
     * Marks a transaction, and any listed group members, with the processing-error message after
     * an exception. Its own committed transaction lets the mark persist even though the payment
     * attempt failed.
     */
    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
    public void updateCreditCardTransactionWhenProcessingError(long creditCardTransactionID, List<CreditCardTransaction> creditCardTransactions, ABSResourceBundle resCreditCardPayment)
                    throws ServerArchipelException {
        pdCreditCardTransaction.updateCreditCardTransactionStatuses(creditCardTransactionID, 3, 2,
                        resCreditCardPayment.getString("msgProcessingError"), null, creditCardTransactions);
    }

    /**
     * Used when the customer's setup rules out a charge; the caller picks the status, and -1 is
     * passed where the reply-driven updates pass 2.
     */
    private void updateCreditCardTransactionWhenWrongSetupRejected(CreditCardTransaction creditCardTransaction, String message, int status, List<CreditCardTransaction> creditCardTransactions)
                    throws ServerArchipelException {
        pdCreditCardTransaction.updateCreditCardTransactionStatuses(creditCardTransaction.getID(), status, -1, message, null,
                        creditCardTransactions);
    }

    /**
     * Starts with the decision and appends, each after the separator, the invalid fields, the
     * missing fields, and translated reason codes for the top level, auth and token replies that
     * differ from 100. For example, with a REJECT decision, top-level reason 150 and an auth reply
     * at 100, the result is "Decision: REJECT" plus "Reason Code: " and the text for 150.
     */
    private String buildProcStatusMessage(ReplyMessage replyMessage, String errorMessageSeparator, ABSResourceBundle resCreditCardPayment) {
        StringBuilder sb = new StringBuilder();
        sb.append("Decision: " + replyMessage.getDecision());
        if (replyMessage.getInvalidFields() != null && !ABSSystemUtils.isEmpty(replyMessage.getInvalidFields().getInvalidField())) {
            sb.append(errorMessageSeparator + "Invalid Fields: " + replyMessage.getInvalidFields().getInvalidField());
        }
        if (replyMessage.getMissingFields() != null && !ABSSystemUtils.isEmpty(replyMessage.getMissingFields().getMissingField())) {
            sb.append(errorMessageSeparator + "Missing Fields: " + replyMessage.getMissingFields().getMissingField());
        }
        // A null reason code is not equal to 100, so it is reported and translated into the
        // undefined-reason text.
        if (!BigInteger.valueOf(100).equals(replyMessage.getReasonCode())) {
            sb.append(errorMessageSeparator + "Reason Code: " + getMessageBasedOnReasonCode(replyMessage.getReasonCode(), resCreditCardPayment));
        }
        // The auth and token parts are added only when those replies are present, so a reply
        // without them adds nothing here.
        if (replyMessage.getCcAuthReply() != null && !BigInteger.valueOf(100).equals(replyMessage.getCcAuthReply().getReasonCode())) {
            sb.append(errorMessageSeparator + "Auth: " + getMessageBasedOnReasonCode(replyMessage.getCcAuthReply().getReasonCode(), resCreditCardPayment));
        }
        if (replyMessage.getTokenCreateReply() != null && !BigInteger.valueOf(100).equals(replyMessage.getTokenCreateReply().getReasonCode())) {
            sb.append(errorMessageSeparator + "Token: " + getMessageBasedOnReasonCode(replyMessage.getTokenCreateReply().getReasonCode(), resCreditCardPayment));
        }
        return sb.toString();
    }

    /**
     * Sends one request through a new Freeway client. A runtime failure is logged as a RESPONSE
     * error and an unusable URL as a REQUEST error naming the CREDITCARDHOST setting. Both are
     * rethrown as WebAccessibilityException with the original message.
     */
    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
    public ReplyMessage callFreewayService(RequestMessage requestMessage, LoggingDataDTO loggingDataDTO) throws ServerArchipelException, MalformedURLException {
        try {
            // A new client is made per call, so nothing is shared between requests.
            FreedomPayWSClient freedomPayWSClient = new FreedomPayWSClient();
            return freedomPayWSClient.callFreewayService(requestMessage, loggingDataDTO);
        } catch (RuntimeException re) {
            // The log record is written through the proxy, whose own REQUIRES_NEW transaction lets
            // it persist although the exception below is thrown.
            runThroughProxy(this).addRecordToWebServiceLog("RESPONSE", loggingDataDTO, " Error getting Freeway service result: " + re.getMessage());
            ExceptionHandlerServer.addToLog("Error getting Freeway service result: " + re.getMessage());
            throw new WebAccessibilityException("", re.getMessage());
        } catch (java.net.MalformedURLException me) {
            // The MalformedURLException is blamed on the CREDITCARDHOST setting, the same value
            // getURL appends to the logged message.
            runThroughProxy(this).addRecordToWebServiceLog("REQUEST", loggingDataDTO, " Error getting Freeway service result: System setting CREDITCARDHOST is not set correctly " + me.getMessage());
            ExceptionHandlerServer.addToLog("Error getting Freeway service result: " + me.getMessage());
            throw new WebAccessibilityException("", me.getMessage());
        }

    }

    /**
     * Writes an ERROR record through the SOAP logging handler bean after giving it the logging
     * data for this transaction; the error text ends with the configured host URL.
     */
    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
    public void addRecordToWebServiceLog(String transactionType, LoggingDataDTO loggingDataDTO, String error) throws ServerArchipelException {

        SOAPLoggingHandler soapLoggingHandler = Main.getBean(SOAPLoggingHandler.class);
        soapLoggingHandler.setLoggingDataDTO(loggingDataDTO);
        // getURL is appended straight after the error text, with no separator.
        String message = error.concat(getURL());
        soapLoggingHandler.writeToWebServiceLog(transactionType, "ERROR", message);
    }

    private String getURL() throws ServerArchipelException {
        return getStringSettingValue("CREDITCARDHOST");
    }

    /**
     * Collects the transaction ID, flow title, bill-to customer number and current user name that
     * label web service log records for one call.
     */
    private LoggingDataDTO buildLoggingDataDTO(long billToCustomerNumber, long creditCardTransactionID, String function) {
        LoggingDataDTO loggingDataDTO = null;
        loggingDataDTO = new LoggingDataDTO();
        loggingDataDTO.setTransactionID(creditCardTransactionID);
        loggingDataDTO.setFunction(function);
        loggingDataDTO.setBillToCustomerNumber(billToCustomerNumber);
        loggingDataDTO.setUsername(getCurrentSystemUser().getName());
        return loggingDataDTO;
    }

    /**
     * Looks up the SOAP log entry stored under the transaction ID and does nothing if none exists.
     * Decision and return code overwrite only when non-null, while the message is always replaced,
     * even by null.
     */
    private void updateWebServiceLog(long creditCardTransactionID, String decision, String procStatusMessage, String returnCode) throws ServerArchipelException {
        WebServiceLog webServiceLog = pdWebServiceLog.getWebSrvLog(String.valueOf(creditCardTransactionID), "SOAP");
        if (webServiceLog != null) {
            if (decision != null) {
                webServiceLog.setCode(decision);
            }
            webServiceLog.setMessage(procStatusMessage);
            if (returnCode != null) {
                webServiceLog.setReturnCode(returnCode);
            }
            pdWebServiceLog.store(webServiceLog);
        }
    }

    /**
     * Translates a reason code for rejection messages. Null gives the undefined-reason text;
     * otherwise the stored description is used, falling back to the bare number when the
     * description is empty or the lookup fails. For example, code 123 with no description yields
     * "123".
     */
    private String getMessageBasedOnReasonCode(BigInteger responseCode, ABSResourceBundle resCreditCardPayment) {
        if (responseCode == null) {
            return resCreditCardPayment.getString("msgUndefinedReasonCode");
        }
        // intValue keeps only the low 32 bits, so the translation lookup works on int-sized codes.
        int responseCodeValue = responseCode.intValue();
        try {
            String description = pdResponseCodeTranslation.getFieldByCode("DESCRIPTION", responseCodeValue);
            if (!ABSStringUtils.isEmpty(description)) {
                return description;
            }
            return String.valueOf(responseCodeValue);
        } catch (ServerArchipelException e) {
            // A failed lookup is logged only; the caller still receives the bare code so the
            // rejection message can be built.
            ExceptionHandlerServer.handleWithLogOnly(e, "Error when calling Freeway web service");
            return String.valueOf(responseCodeValue);
        }

    }

    /**
     * Build request message for cost-based authorization transaction (This builds a transaction that sends the charge amount of $0.00).
     *
     * @throws ServerArchipelException
     */
    private RequestMessage buildRequestMessageForAuthorizationTransaction(BillToCustomerDTO billToCustomerDTO, CustomerCreditCard customerCreditCard, long creditCardTransactionID, String cardType)
                    throws ServerArchipelException {
        // Canada is detected from the customer's country code; it switches store and terminal IDs
        // to the CA settings.
        Country country = pdCountry.getCountryOfCustomer(billToCustomerDTO.getCustomerID());
        boolean isCanadaCountry = "CA".equals(country.getCode());
        // The plant ID comes from the DTO here; a value of zero or less makes the store and
        // terminal fall back to the session's current plant.
        RequestMessage requestMessage = buildRequestMessageWithCommonData(creditCardTransactionID, billToCustomerDTO.getCustomerNumber(), billToCustomerDTO.getCustomerZipCode(), cardType, isCanadaCountry,
                        billToCustomerDTO.getCustInvoiceBUPlantId());
        CCAuthService ccAuthService = new CCAuthService();
        // A verify with a zero charge checks the card without taking money.
        ccAuthService.setRun("true");
        ccAuthService.setTransType("verify");
        requestMessage.setCcAuthService(ccAuthService);
        Pos pos = new Pos();
        pos.setEntryMode("keyed");
        // The card is sent as keyed track data with its encrypted form, length and key serial
        // number, as stored on the card object.
        pos.setTrack2(customerCreditCard.getDataString1());
        pos.setTrack2E(customerCreditCard.getEncryptedString1());
        pos.setTrack2Len(String.valueOf(customerCreditCard.getLengthString1()));
        pos.setTrackKsn(customerCreditCard.getKsn());
        pos.setCardPresent("N");
        pos.setEncMode("tdes");
        pos.setMsrType("idtechkb");
        pos.setPaymentDate(ABSDateUtils.formatCurrentDate("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSX"));
        requestMessage.setPos(pos);
        PurchaseTotals purchaseTotals = new PurchaseTotals();
        // A zero charge together with the verify service keeps the call free of cost.
        purchaseTotals.setChargeAmount("0");
        requestMessage.setPurchaseTotals(purchaseTotals);
        TokenCreateService tokenCreateService = new TokenCreateService();
        tokenCreateService.setRun("true");
        // The token-create service makes the reply carry the TokenInformation and token-create
        // reply that processNewCard reads.
        tokenCreateService.setType("6");
        requestMessage.setTokenCreateService(tokenCreateService);
        com.freedompay.types.InvoiceHeader invoiceHeader = new com.freedompay.types.InvoiceHeader();
        // The new transaction's ID is used as invoice number, since no real invoice exists for
        // card registration.
        invoiceHeader.setInvoiceNumber(Long.toString(creditCardTransactionID));
        requestMessage.setInvoiceHeader(invoiceHeader);
        return requestMessage;
    }

    /**
     * The card will be validated without triggering any kind of post-authorization. This way it can be validated when it's added to the ABS Solute database that the card is valid.
     *
     * @throws ServerArchipelException
     */
    private RequestMessage buildRequestMessageForTestCardTransaction(BillToCustomerDTO billToCustomerDTO, CustomerCreditCard customerCreditCard, long creditCardTransactionID, String cardType)
                    throws ServerArchipelException {
        // Same common data and zero-amount verify as registration, but the card is identified by
        // its stored token instead of track data.
        Country country = pdCountry.getCountryOfCustomer(billToCustomerDTO.getCustomerID());
        boolean isCanadaCountry = "CA".equals(country.getCode());
        RequestMessage requestMessage = buildRequestMessageWithCommonData(creditCardTransactionID, billToCustomerDTO.getCustomerNumber(), billToCustomerDTO.getCustomerZipCode(), cardType, isCanadaCountry,
                        billToCustomerDTO.getCustInvoiceBUPlantId());
        CCAuthService ccAuthService = new CCAuthService();
        ccAuthService.setRun("true");
        ccAuthService.setTransType("verify");
        requestMessage.setCcAuthService(ccAuthService);
        // Card type "token" tells the service that the account number field holds the stored
        // token.
        Card card = new Card();
        card.setCardType("token");
        card.setAccountNumber(customerCreditCard.getToken());
        requestMessage.setCard(card);
        PurchaseTotals purchaseTotals = new PurchaseTotals();
        purchaseTotals.setChargeAmount("0");
        requestMessage.setPurchaseTotals(purchaseTotals);
        com.freedompay.types.InvoiceHeader invoiceHeader = new com.freedompay.types.InvoiceHeader();
        invoiceHeader.setInvoiceNumber(Long.toString(creditCardTransactionID));
        requestMessage.setInvoiceHeader(invoiceHeader);
        return requestMessage;
    }

    /**
     * Assembles a payment request for one invoice: common data, a purchase auth, capture on the
     * token, purchase totals, the invoice header, level-3 item lines and ship-to and ship-from
     * data. The steps must run in this order because addLevel3LineData reads the charge and tax
     * totals that addRequestMessagePurchaseTotals sets.
     */
    private RequestMessage buildRequestMessageForPaymentTransaction(CreditCardTransaction creditCardTransaction, String token, String cardType, String cardNumber,
                    Map<Amount, Double> amountToPay, ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, ABSResourceBundle res)
                    throws ServerArchipelException {
        Customer cust = creditCardTransaction.getCustomer();
        // A customer without an invoice address is sent with an empty postal code rather than
        // failing.
        String zipCode = cust.getInvoiceAddress() != null ? cust.getInvoiceAddress().getZipCode() : "";
        boolean isCanadaCountry = cust.getCountry() != null && "CA".equals(cust.getCountry().getCode());
        // Yields -1 when there is no default invoice BU or plant, which makes store and terminal
        // lookup use the session's plant.
        long plantId = getPlantFromInvoiceBUCust(cust);
        RequestMessage requestMessage = buildRequestMessageWithCommonData(creditCardTransaction.getID(), cust.getNumber(), zipCode, cardType, isCanadaCountry, plantId);
        CCAuthService ccAuthService = buildCCAuthService(cardNumber, cust);
        requestMessage.setCcAuthService(ccAuthService);
        // Adds the capture service and the token card; the masked number passed as cardNumber is
        // only used for the recurring check.
        addRequestMessageHeaderInformation(token, requestMessage);
        // A one-element ID list lets the same purchase-totals helper serve single and grouped
        // payments.
        List<Long> groupedInvoiceIDs = Arrays.asList(creditCardTransaction.getInvoiceHeader().getID());
        addRequestMessagePurchaseTotals(creditCardTransaction, amountToPay, requestMessage, groupedInvoiceIDs);
        com.freedompay.types.InvoiceHeader invoiceHeader = new com.freedompay.types.InvoiceHeader();
        invoiceHeader.setInvoiceNumber(String.valueOf(creditCardTransaction.getInvoiceHeader().getInvoiceNumber()));
        invoiceHeader.setPurchaserCode(String.valueOf(creditCardTransaction.getBillToCustomerLink().getCustomerNumber()));
        requestMessage.setInvoiceHeader(invoiceHeader);
        // false selects single-invoice item loading and makes overflow logs use the header invoice
        // number.
        addLevel3LineData(creditCardTransaction, requestMessage, false, null, proxyPL, logProcessing, res);
        setRequestMessageShipToAndFrom(creditCardTransaction, requestMessage);
        return requestMessage;
    }

    private RequestMessage buildRequestMessageForGroupedPaymentTransaction(CreditCardTransaction headerCCT, List<CreditCardTransaction> creditCardTransactions, String token, String cardType,
                    String cardNumber, FreedomPayCCTransactionsInfo groupedCCTsInfo, ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, ABSResourceBundle res)
                    throws ServerArchipelException {
        Customer cust = headerCCT.getCustomer();
        String zipCode = cust.getInvoiceAddress() != null ? cust.getInvoiceAddress().getZipCode() : "";
        boolean isCanadaCountry = cust.getCountry() != null && "CA".equals(cust.getCountry().getCode());
        long plantId = getPlantFromInvoiceBUCust(cust);
        RequestMessage requestMessage = buildRequestMessageWithCommonData(headerCCT.getID(), cust.getNumber(), zipCode, cardType, isCanadaCountry, plantId);
        CCAuthService ccAuthService = buildCCAuthService(cardNumber, cust);
        requestMessage.setCcAuthService(ccAuthService);
        addRequestMessageHeaderInformation(token, requestMessage);
        Map<Amount, Double> amountToPayForInvoice = new EnumMap<>(Amount.class);
        // The group info's tax amount holds the summed TOTAL values (see
        // computeGroupAmountsAndFillCreditCardTransactions), which is why it is put under TOTAL
        // here.
        amountToPayForInvoice.put(Amount.CHARGE, groupedCCTsInfo.getAmount());
        amountToPayForInvoice.put(Amount.TOTAL, groupedCCTsInfo.getTaxAmount());
        // Every group member's invoice ID is collected for the tax sum and for item loading.
        List<Long> groupedInvoiceIDs = creditCardTransactions.stream().map(cct -> cct.getInvoiceHeader().getID()).collect(Collectors.toList());
        addRequestMessagePurchaseTotals(headerCCT, amountToPayForInvoice, requestMessage, groupedInvoiceIDs);
        com.freedompay.types.InvoiceHeader invoiceHeader = new com.freedompay.types.InvoiceHeader();
        invoiceHeader.setInvoiceNumber(String.valueOf(headerCCT.getInvoiceHeader().getInvoiceNumber()));
        invoiceHeader.setPurchaserCode(String.valueOf(headerCCT.getBillToCustomerLink().getCustomerNumber()));
        requestMessage.setInvoiceHeader(invoiceHeader);
        addLevel3LineData(headerCCT, requestMessage, true, groupedInvoiceIDs, proxyPL, logProcessing, res);
        setRequestMessageShipToAndFrom(headerCCT, requestMessage);
        return requestMessage;
    }

    /**
     * Loads the invoice item lines and makes their sums match the purchase totals. Any difference
     * between the net charge (charge minus tax) and the summed line totals, or between the tax
     * total and the summed line tax, is added to one item and logged. For example, charge 110.00
     * and tax 10.00 give net 100.00; with lines summing to 99.99, 0.01 is added to the first item
     * whose total stays positive. The item list is set on the request even when empty.
     */
    private void addLevel3LineData(CreditCardTransaction headerCCT, RequestMessage requestMessage, boolean groupedPayment, List<Long> groupedInvoiceIDs,
                    ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, ABSResourceBundle res) throws ServerArchipelException {
        ArrayOfItem arrayOfItem = new ArrayOfItem();
        int invoiceAmountDecimals = headerCCT.getCustomer().getCurrency().getInvoiceAmountDecimals();
        // The loader fills the item list in place and returns the LINE_TOTAL and LINE_TAX sums
        // over the loaded items.
        Map<Amount, Double> lineAmounts = pdInvoiceLine.loadFreedompayInvoiceItems(headerCCT.getInvoiceHeader().getID(), arrayOfItem.getItem(), groupedPayment, groupedInvoiceIDs,
                        invoiceAmountDecimals);
        // Adjustment needs at least one item, which getFirstMatchingItem depends on for its
        // fallback.
        if (!arrayOfItem.getItem().isEmpty()) {
            double chargeAmount = Double.parseDouble(requestMessage.getPurchaseTotals().getChargeAmount());
            double taxTotal = Double.parseDouble(requestMessage.getPurchaseTotals().getTaxTotal());
            // The purchase totals are read back from their text form, so
            // addRequestMessagePurchaseTotals must already have run.
            double transactionNetAmount = ABSNumberUtils.round(chargeAmount - taxTotal, invoiceAmountDecimals);
            double lineDifferenceNetAmount = transactionNetAmount - lineAmounts.get(Amount.LINE_TOTAL);
            // Any nonzero difference, however small, triggers an adjustment and a log line.
            if (lineDifferenceNetAmount != 0) {
                Item firstItem = getFirstMatchingItem(arrayOfItem, lineDifferenceNetAmount, Item::getTotalAmount);
                firstItem.setTotalAmount(String.valueOf(ABSNumberUtils.round(Double.valueOf(firstItem.getTotalAmount()) + lineDifferenceNetAmount, invoiceAmountDecimals)));
                logLevel3DataOverflow(proxyPL, logProcessing, res.getString("msgLineDifferenceTotal"), lineDifferenceNetAmount, firstItem, requestMessage, groupedPayment);
            }
            // The tax difference is taken from the request's rounded tax total, which can differ
            // from the sum of line taxes.
            double lineDifferenceTax = taxTotal - lineAmounts.get(Amount.LINE_TAX);
            if (lineDifferenceTax != 0) {
                Item firstItem = getFirstMatchingItem(arrayOfItem, lineDifferenceTax, Item::getTaxAmount);
                firstItem.setTaxAmount(String.valueOf(ABSNumberUtils.round(Double.valueOf(firstItem.getTaxAmount()) + lineDifferenceTax, invoiceAmountDecimals)));
                logLevel3DataOverflow(proxyPL, logProcessing, res.getString("msgLineDifferenceTax"), lineDifferenceTax, firstItem, requestMessage, groupedPayment);
            }
        }
        requestMessage.setItems(arrayOfItem);
    }

    /**
     * Returns the first item whose value from getter plus the difference stays above zero, so a
     * negative correction never drives an item to zero or below. For example, with totals 3 and 8
     * and a difference of -5, the second item is chosen (8 - 5 = 3). If no item qualifies the
     * first one is used, so the list must not be empty.
     */
    private static Item getFirstMatchingItem(ArrayOfItem arrayOfItem, double lineDifference, Function<Item, String> getter) {
        Item firstItem = arrayOfItem.getItem().stream().filter(item -> Double.valueOf(getter.apply(item)) + lineDifference > 0.0D).findFirst().orElse(null);
        if (firstItem == null) {
            // If could not find a matching item, fall back to first element on the list
            firstItem = arrayOfItem.getItem().get(0);
        }
        return firstItem;
    }

    /**
     * Logs the applied correction at level 2 with the difference, an invoice number, and the
     * item's product code and description as message arguments 0 to 3.
     */
    private void logLevel3DataOverflow(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, String message, double lineDifference, Item item,
                    RequestMessage requestMessage, boolean groupedPayment) {
        String invoiceNumber;
        // In a grouped payment the invoice number is taken from the item's custom1 field, since
        // items come from several invoices; otherwise the request's invoice header number is used.
        if (groupedPayment) {
            invoiceNumber = item.getCustom1();
        } else {
            invoiceNumber = requestMessage.getInvoiceHeader().getInvoiceNumber();
        }
        getCommon().addToLog(logProcessing, proxyPL,
                        MessageFormat.format(message, lineDifference, invoiceNumber, item.getProductCode(), item.getProductDescription()), 2);
    }

    /**
     * Returns the plant of the customer's default invoice BU, or -1 when either is missing.
     */
    private static long getPlantFromInvoiceBUCust(Customer cust) {
        return cust.getDefaultInvoiceBU() != null && cust.getDefaultInvoiceBU().getPlant() != null ? cust.getDefaultInvoiceBU().getPlant().getID() : -1;
    }

    /**
     * Fills the ship-to postal code from the invoice customer's VISIT address and its country
     * description when known. Ship-from comes from the route's postal code when the invoice has a
     * route with a positive ID, otherwise from the invoice business unit.
     */
    private void setRequestMessageShipToAndFrom(CreditCardTransaction creditCardTransaction, RequestMessage requestMessage) throws ServerArchipelException {
        ShipTo shipTo = new ShipTo();
        // The VISIT address is used without a null check.
        Address delToVisitAddress = pdCustomer.getAddressForCustomer(creditCardTransaction.getInvoiceHeader().getCustomer().getID(), "VISIT");
        shipTo.setPostalCode(String.valueOf(delToVisitAddress.getZipCode()));
        Country country = pdCountry.getCountryOfCustomer(creditCardTransaction.getInvoiceHeader().getCustomer().getID());
        if (country != null) {
            shipTo.setCountry(country.getDescription());
        }
        requestMessage.setShipTo(shipTo);
        ShipFrom shipFrom = new ShipFrom();
        String postalCode = "";
        RouteControl routeControl = creditCardTransaction.getInvoiceHeader().getRouteControl();
        // A route object with ID zero or less is treated like no route.
        if (routeControl != null && routeControl.getID() > 0) {
            postalCode = pdAddress.getZipCodeBasedOnRoute(routeControl.getID());
        } else {
            postalCode = pdAddress.getZipCodeBasedOnBusinessUnit(creditCardTransaction.getInvoiceHeader().getInvoiceBusinessUnit().getID());
        }
        shipFrom.setPostalCode(postalCode);
        requestMessage.setShipFrom(shipFrom);
    }

    /**
     * Find the credit card transaction that has the earliest invoice date and has information about ShipTo and ShipFrom that will be sent to Freedom Pay as well
     */
    private CreditCardTransaction findMainCreditCardTransaction(List<CreditCardTransaction> creditCardTransactions) {
        // Sorting by invoice date and taking the first gives the earliest invoice. An empty list
        // would give an empty transaction, but the grouped flow returns before this when its list
        // is empty.
        return creditCardTransactions.stream().sorted((cct1, cct2) -> cct1.getInvoiceHeader().getInvoiceDate().compareTo(cct2.getInvoiceHeader().getInvoiceDate())).findFirst()
                        .orElse(new CreditCardTransaction());
    }

    /**
     * Sets the charge from CHARGE and a tax total prorated by the share of the open amount being
     * charged: sum of invoice tax times CHARGE divided by TOTAL, rounded to the currency's invoice
     * decimals. For example, tax 20, CHARGE 60 and TOTAL 120 give a tax total of 10. Duty and
     * freight are always "0".
     */
    private void addRequestMessagePurchaseTotals(CreditCardTransaction creditCardTransaction, Map<Amount, Double> amountToPay, RequestMessage requestMessage, List<Long> groupedInvoiceIDs)
                    throws ServerArchipelException {
        int groupElectronicPayments = getIntSettingValue("GROUPELECTRONICPAYMENTS");
        PurchaseTotals purchaseTotals = new PurchaseTotals();
        purchaseTotals.setChargeAmount(String.valueOf(amountToPay.get(Amount.CHARGE)));
        double taxTotal;
        // A TOTAL of zero short-circuits to zero tax so the division below never divides by zero.
        if (Double.valueOf(0.0).equals(amountToPay.get(Amount.TOTAL))) {
            taxTotal = Double.parseDouble("0");
        } else if (groupElectronicPayments != 1) {
            taxTotal = (pdInvoiceLine.getSumOfTaxAmounts(creditCardTransaction.getInvoiceHeader().getID(), null) * amountToPay.get(Amount.CHARGE)) / amountToPay.get(Amount.TOTAL);
        } else {
            // With grouping on, -1 replaces the single invoice ID and tax is summed over the
            // grouped invoice IDs.
            taxTotal = (pdInvoiceLine.getSumOfTaxAmounts(-1, groupedInvoiceIDs) * amountToPay.get(Amount.CHARGE)) / amountToPay.get(Amount.TOTAL);
        }
        // Rounding happens once here, so level-3 adjustments compare lines against this rounded
        // figure.
        purchaseTotals.setTaxTotal(String.valueOf(ABSNumberUtils.round(taxTotal, creditCardTransaction.getCustomer().getCurrency().getInvoiceAmountDecimals())));
        purchaseTotals.setDutyTotal("0");
        purchaseTotals.setFreightTotal("0");
        requestMessage.setPurchaseTotals(purchaseTotals);
    }

    /**
     * Requests capture alongside authorization and identifies the card by its stored token.
     */
    private static void addRequestMessageHeaderInformation(String token, RequestMessage requestMessage) {
        CCCaptureService ccCaptureService = new CCCaptureService();
        ccCaptureService.setRun("true");
        Card card = new Card();
        card.setCardType("token");
        card.setAccountNumber(token);
        requestMessage.setCcCaptureService(ccCaptureService);
        requestMessage.setCard(card);
    }

    /**
     * Builds the fields every request shares: store and terminal IDs for the card brand, country
     * and plant, a merchant reference, the bill-to customer number and postal code, and the
     * application name and version.
     */
    private RequestMessage buildRequestMessageWithCommonData(long creditCardTransactionID, long customerNumber, String customerZipCode, String cardType, boolean isCanadaCountry, long plantId)
                    throws ServerArchipelException {
        RequestMessage requestMessage = new RequestMessage();
        requestMessage.setStoreId(getStoreID(cardType, isCanadaCountry, plantId));
        requestMessage.setTerminalId(getTerminalID(cardType, isCanadaCountry, plantId));
        // The reference is the numeric sum of the transaction ID and the current millisecond
        // clock, so retries of one transaction still get distinct values; for example ID 42 at
        // clock value 1000 gives "1042".
        requestMessage.setMerchantReferenceCode(String.valueOf(creditCardTransactionID + System.currentTimeMillis()));
        BillTo billTo = new BillTo();
        billTo.setCustomerID(String.valueOf(customerNumber));
        billTo.setPostalCode(customerZipCode);
        requestMessage.setBillTo(billTo);
        ClientMetadata clientMetadata = new ClientMetadata();
        clientMetadata.setApplicationName("ABSSolute");
        // Version text goes through getABSSoluteVersion, which shortens long strings.
        clientMetadata.setApplicationVersion(getABSSoluteVersion());
        requestMessage.setClientMetadata(clientMetadata);
        return requestMessage;
    }

    /**
     * Builds a purchase authorization flagged as recurring. The commerce indicator "recurring" is
     * added only when the customer already has issued AR transactions for this masked card number,
     * so a first charge on a card is sent without it.
     */
    private CCAuthService buildCCAuthService(String cardNumber, Customer cust) throws ServerArchipelException {
        CCAuthService ccAuthService = new CCAuthService();
        ccAuthService.setRun("true");
        ccAuthService.setTransType("purchase");
        ccAuthService.setRecurring("Y");
        if (pdARTransaction.hasIssuedTransactions(cust.getID(), cardNumber)) {
            ccAuthService.setCommerceIndicator("recurring");
        }
        return ccAuthService;
    }

    /**
     * When the server version has more than 50 chars a trimmed version of the string is used
     */
    private String getABSSoluteVersion() {
        // Strings of 50 characters or fewer are returned unchanged.
        String serverVersion = serverVersionCheckMgr.getServerVersion();
        // A long version is cut just before the "hash of patch" marker when present, otherwise at
        // 50 characters. For example, a 60-character text with the marker at index 30 keeps its
        // first 30 characters; the marker cut does not itself cap the length at 50.
        if (serverVersion.length() > 50) {
            int indexOfHashOfPatch = serverVersion.indexOf("hash of patch");
            if (indexOfHashOfPatch >= 0) {
                serverVersion = serverVersion.substring(0, indexOfHashOfPatch);
            } else {
                serverVersion = serverVersion.substring(0, 50);
            }
        }
        return serverVersion;
    }

    /**
     * Chooses the store ID from plant settings. American Express cards use their own setting (CA
     * or not), but only when it is filled and not "-"; otherwise the general store setting for the
     * country is returned.
     */
    private String getStoreID(String cardType, boolean isCanadaCountry, long plantId) throws ServerArchipelException {
        // A positive plant ID selects that plant; otherwise the current session's business unit
        // plant is used, so a session must exist.
        Plant plant = plantId > 0 ? new Plant(plantId) : ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant();
        if (CustomerCreditCard.CardType.AMERICANEXPRESS.getTitle().equals(cardType)) {
            String ssValue = getStringSettingValue(plant, isCanadaCountry ? "CREDITCARDAMEXSTOREIDCA" : "CREDITCARDAMEXSTOREID");
            // "-" is treated like an empty value, so the general setting is used.
            if (!ABSStringUtils.isEmpty(ssValue) && !"-".equals(ssValue)) {
                return ssValue;
            }
        }
        return getStringSettingValue(plant, isCanadaCountry ? "CREDITCARDSTOREIDCA" : "CREDITCARDSTOREID");
    }

    /**
     * Same choice as getStoreID, applied to the terminal ID settings.
     */
    private String getTerminalID(String cardType, boolean isCanadaCountry, long plantId) throws ServerArchipelException {
        Plant plant = plantId > 0 ? new Plant(plantId) : ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant();
        if (CustomerCreditCard.CardType.AMERICANEXPRESS.getTitle().equals(cardType)) {
            // The non-Canadian American Express key is spelled differently from the Canadian one;
            // both are read as written.
            String ssValue = getStringSettingValue(plant, isCanadaCountry ? "CREDITCARDAMXTERMINALIDCA" : "CREDITCARDAMEXTERMINALID");
            if (!ABSStringUtils.isEmpty(ssValue) && !"-".equals(ssValue)) {
                return ssValue;
            }
        }
        return getStringSettingValue(plant, isCanadaCountry ? "CREDITCARDTERMINALIDCA" : "CREDITCARDTERMINALID");
    }

    /**
     * Settles the given transaction IDs grouped by remit batch, driving the progress bar per batch
     * and per transaction and counting the authorized ones into the batch log. With no batches
     * only a "no transaction" line is written. It returns 2 both after the loop and after a caught
     * exception. The log is ended here only when no plant process was given.
     */
    @Override
    @AbsTransactional(propagation = AbsPropagation.REQUIRED, doCommit = true)
    public int settleTransactions(CallbackObject progressListener, HashMap<RemitBatch, List<Long>> cctsPerRB, long buID, PlantProcess plantProcess, ScheduledProcessLogFile logProcessing)
                    throws ServerArchipelException {
        ABSResourceBundle res = ABSResourceBundle.getBundle("CreditCardTransaction_Res", ABSStringUtils.getLocale(getCurrentLanguage().getCode()));
        ABSResourceBundle resCreditCardPayment = ABSResourceBundle.getBundle("CreditCardPayment_Res");

        ProxyCallbackProgressListener proxyPL = null;
        if (progressListener != null) {
            proxyPL = new ProxyCallbackProgressListener(progressListener);
        }
        // A call without a plant process counts as manual; manual runs also accept transactions
        // already in error status and get manual payment codes.
        boolean manualPayment = plantProcess == null;

        try {
            if (proxyPL != null) {
                proxyPL.startProcess();
                // The main bar counts remit batches; each batch later sets a sub-bar sized to its
                // transactions.
                proxyPL.setNoOfUnitsBar(cctsPerRB.size());
            }
            Date currentDate = new Date(System.currentTimeMillis());
            // Reuses the caller's log file when given, otherwise creates one.
            logProcessing = buildLogProcessing(buID, plantProcess, logProcessing, currentDate);

            int authorized = 0;
            int total = 0;

            if (!cctsPerRB.isEmpty()) {
                getCommon().createHeaderLog(res.getString("settleCreditCard1"), proxyPL, logProcessing, currentDate, null);
                // Each transaction is settled in its own REQUIRES_NEW call, so one failure does
                // not undo the others.
                for (Map.Entry<RemitBatch, List<Long>> pair : cctsPerRB.entrySet()) {
                    if (proxyPL != null) {
                        proxyPL.setNoOfSubunitsBar(pair.getValue().size());
                    }
                    for (Long cctID : pair.getValue()) {
                        // authorized is passed in and returned so the count survives across
                        // batches.
                        authorized = settleOneTransaction(authorized, pair, cctID, res, proxyPL, logProcessing, resCreditCardPayment, manualPayment);
                    }
                    if (proxyPL != null) {
                        proxyPL.incrementBar();
                    }
                    // total counts every ID tried, whatever the outcome, for the batch summary.
                    total += pair.getValue().size();
                }
                addBatchInfoToLog(total, authorized, logProcessing);
            } else {
                getCommon()
                            .addToLog(logProcessing, proxyPL, res.getString("msgNoTransactionFound") + " " + Timestamp.valueOf(LocalDateTime.now()),
                                            1);
            }
        } catch (Exception ex) {
            getCommon().logException(logProcessing, proxyPL, ex);
            ExceptionHandlerServer.handle(ex, res.getString("msgError"));
            // The exception is logged and handed to the handler; if that returns normally, 2 is
            // returned just as on success.
            return 2;
        } finally {
            if (proxyPL != null) {
                proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
            }
            // A log passed in by processCreditCardTransactions (with a plant process) is ended by
            // that caller instead.
            if (logProcessing != null && plantProcess == null) {
                logProcessing.end();
            }
        }
        return 2;
    }

    /**
     * Returns the given log file, or creates a "SettleTransactions" log for the plant resolved
     * from the business unit (when buID is positive) and the plant process.
     */
    private ScheduledProcessLogFile buildLogProcessing(long buID, PlantProcess plantProcess, ScheduledProcessLogFile logProcessing, Date currentDate) throws ServerArchipelException {
        BusinessUnit bu = null;
        if (buID > 0) {
            bu = getCommon().getBUDetails(buID);
        }
        Plant plant = getCommon().getProcessPlant(bu, plantProcess);

        // The BU and plant lookups above run even when a log file already exists.
        if (logProcessing == null) {
            logProcessing = getCommon().createLogFile(currentDate, plant, plantProcess, "SettleTransactions");
        }
        return logProcessing;
    }

    /**
     * Settles one customer's group of transactions: writes a header line, charges the group as one
     * payment and adds a summary line counting the group's transactions. Exceptions are logged and
     * handed to the handler rather than stopping the loop in processGroupedTransactions.
     */
    @AbsTransactional(propagation = AbsPropagation.REQUIRED, doCommit = true)
    public void settleGroupedTransactions(FreedomPayCCTransactionsInfo groupedTransInfo, ABSResourceBundle res, ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
                    ABSResourceBundle resCreditCardPayment) throws ServerArchipelException {
        try {
            Date currentDate = new Date(System.currentTimeMillis());

            int authorized = 0;

            // An empty group only logs "no transaction found" with the current time.
            if (!groupedTransInfo.getCreditCardTransactionIds().isEmpty()) {
                getCommon().createHeaderLog(res.getString("settleCreditCard1"), proxyPL, logProcessing, currentDate, null);
                // The returned count is the number of transactions in the group when the payment
                // went through, otherwise zero.
                authorized = settleOneGroupedTransaction(authorized, groupedTransInfo, res, proxyPL, logProcessing, resCreditCardPayment);
                addBatchInfoToLog(groupedTransInfo.getCreditCardTransactionIds().size(), authorized, logProcessing);
            } else {
                getCommon()
                            .addToLog(logProcessing, proxyPL, res.getString("msgNoTransactionFound") + " " + Timestamp.valueOf(LocalDateTime.now()),
                                            1);
            }
        } catch (Exception ex) {
            getCommon().logException(logProcessing, proxyPL, ex);
            // Exceptions are not rethrown here, so if the handler returns normally the next group
            // still runs.
            ExceptionHandlerServer.handle(ex, res.getString("msgError"));
        }
    }

    /**
     * Processes one transaction through the proxy and adds one to authorized unless the result is
     * 3. On any exception it logs the failure and marks the transaction with the processing-error
     * message, then advances the progress sub-bar.
     */
    private int settleOneTransaction(int authorized, Map.Entry<RemitBatch, List<Long>> pair, Long cctID, ABSResourceBundle res, ProxyCallbackProgressListener proxyPL,
                    ScheduledProcessLogFile logProcessing, ABSResourceBundle resCreditCardPayment, boolean manualPayment) throws ServerArchipelException {
        try {
            int result = runThroughProxy(this)
                        .processCreditCardTransactionForPayment(pair.getKey(), cctID, res, proxyPL, logProcessing, resCreditCardPayment, manualPayment);
            // processCreditCardTransactionForPayment returns 3 by default and 2 only when the
            // payment was accepted, so this counts accepted payments.
            if (result != 3) {
                authorized++;
            }
        } catch (ServerArchipelException e) {
            // ServerArchipelException is only written to the log, while other exceptions go
            // through handleWithLogOnly.
            logException(e, true, "Error processing Credit Card Payment caused by (above logged Exception): " + e.getMessage(), res, proxyPL, logProcessing);
            // The error mark is written in its own committed transaction, after the one holding
            // the failed attempt has ended with the exception.
            handleProcessingException(cctID, null, resCreditCardPayment);
        } catch (Exception e) {
            logException(e, false, "Error processing Credit Card Payment", res, proxyPL, logProcessing);
            handleProcessingException(cctID, null, resCreditCardPayment);
        }
        if (proxyPL != null) {
            proxyPL.incrementSubUnitsBar();
        }
        return authorized;
    }

    /**
     * Group version of settleOneTransaction: an accepted group adds its approved transaction
     * count. A failure marks every transaction in the group, with the first ID as the header.
     */
    private int settleOneGroupedTransaction(int authorized, FreedomPayCCTransactionsInfo groupedCCTsInfo, ABSResourceBundle res, ProxyCallbackProgressListener proxyPL,
                    ScheduledProcessLogFile logProcessing, ABSResourceBundle resCreditCardPayment) throws ServerArchipelException {
        try {
            int result = runThroughProxy(this)
                        .processGroupedCreditCardTransactionsForPayment(groupedCCTsInfo, res, proxyPL, logProcessing, resCreditCardPayment);
            if (result != 3) {
                // approvedTransactions is set to the group size only on acceptance, so a rejected
                // or skipped group adds nothing.
                authorized += groupedCCTsInfo.getApprovedTransactions();
            }
        } catch (ServerArchipelException e) {
            logException(e, true, "Error processing Credit Card Payment caused by (above logged Exception): " + e.getMessage(), res, proxyPL, logProcessing);
            // get(0) relies on the group having at least one ID, which settleGroupedTransactions
            // checks before calling.
            handleProcessingException(groupedCCTsInfo.getCreditCardTransactionIds().get(0), groupedCCTsInfo.getCreditCardTransactionIds(), resCreditCardPayment);
        } catch (Exception e) {
            logException(e, false, "Error processing Credit Card Payment", res, proxyPL, logProcessing);
            handleProcessingException(groupedCCTsInfo.getCreditCardTransactionIds().get(0), groupedCCTsInfo.getCreditCardTransactionIds(), resCreditCardPayment);
        }
        return authorized;
    }

    /**
     * Turns the IDs into ID-only transaction objects, since the status update only needs their
     * keys, then marks them through the proxy so the mark commits on its own.
     */
    private void handleProcessingException(Long cctID, List<Long> creditCardTransactionIDs, ABSResourceBundle resCreditCardPayment) throws ServerArchipelException {
        List<CreditCardTransaction> creditCardTransactions = null;
        if (creditCardTransactionIDs != null) {
            creditCardTransactions = creditCardTransactionIDs.stream().map(id -> new CreditCardTransaction(id.longValue())).collect(Collectors.toList());
        }
        runThroughProxy(this).updateCreditCardTransactionWhenProcessingError(cctID, creditCardTransactions, resCreditCardPayment);
    }

    /**
     * Writes the translated "transaction failed" line at level 3 and the exception to the process
     * log, then to the server log. logOnly picks writeExceptionToLog instead of handleWithLogOnly.
     */
    private void logException(Exception e, boolean logOnly, String errorMessage, ABSResourceBundle res, ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing)
                    throws ServerArchipelException {
        String lineForLog = res.getString("msgTransFailedCheck");
        getCommon().addToLog(logProcessing, proxyPL, lineForLog, 3);
        getCommon().logException(logProcessing, proxyPL, e);
        if (logOnly) {
            ExceptionHandlerServer.writeExceptionToLog(e, errorMessage);
        } else {
            ExceptionHandlerServer.handleWithLogOnly(e, errorMessage);
        }
    }

    /**
     * Charges one transaction in its own committed transaction. It loads the transaction, checks
     * card and open amount, locks the row and re-checks its status, sends the payment, and on
     * acceptance creates the payment unless a closed AR transaction already exists. Returns 2 on
     * acceptance and 3 when anything stops or rejects the charge.
     */
    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
    public int processCreditCardTransactionForPayment(RemitBatch remitBatch, Long cctID, ABSResourceBundle res, ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
                    ABSResourceBundle resCreditCardPayment, boolean manualPayment) throws ServerArchipelException {
        int result = 3;
        CreditCardTransaction creditCardTransaction = new CreditCardTransaction(cctID.longValue());
        // Fills customer, invoice and other details that the later checks and the request read.
        loadInfoCreditCardTransaction(creditCardTransaction);
        // Returns null after marking the transaction rejected when the customer does not pay by
        // card or has no valid tokenized card.
        CustomerCreditCard customerCreditCard = checkAndGetCustomerCreditCard(creditCardTransaction, null, proxyPL, logProcessing, resCreditCardPayment);
        // This check also marks the transaction rejected when nothing is owed; the charge is
        // skipped in that case by the amount test below.
        Map<Amount, Double> amountToPayForInvoice = checkAndGetAmountToPayForInvoice(creditCardTransaction, proxyPL, logProcessing, resCreditCardPayment);
        double amountToPay = amountToPayForInvoice.get(Amount.CHARGE);

        // Both checks run before this test, so a transaction failing both gets two rejection
        // updates.
        if (customerCreditCard != null && amountToPay > 0) {
            logProcessedTransactions(creditCardTransaction, amountToPay, proxyPL, logProcessing);
            // Skips quietly, with result 3, when another process holds the row or its status has
            // changed since selection.
            if (!lockAndCheckShouldProcessCCT(creditCardTransaction, proxyPL, logProcessing, resCreditCardPayment, manualPayment)) {
                return result;
            }
            ResponseDTO responseDTO = processPaymentWithCard(creditCardTransaction, customerCreditCard, amountToPayForInvoice, resCreditCardPayment, proxyPL, logProcessing, res);
            if (responseDTO != null) {
                // An empty status message means the service accepted the charge.
                if (ABSStringUtils.isEmpty(responseDTO.getProcStatusMessage())) {
                    // An existing closed AR transaction means the payment is already booked, so
                    // only the log entries are written and no new payment is created.
                    if (hasClosedARTransaction(creditCardTransaction)) {
                        logExistingClosedARTransaction(proxyPL, logProcessing, creditCardTransaction);
                    } else {
                        processPaymentAfterSettle(remitBatch, creditCardTransaction, buildPaymentProcessingDTO(responseDTO, null, manualPayment), logProcessing);
                        getCommon().addToLog(logProcessing, proxyPL, resCreditCardPayment.getString("msgPaymentAccepted"), 1);
                    }
                    // Result 2 is also returned when the payment is skipped for a closed AR
                    // transaction, since the charge itself was accepted.
                    result = 2;
                } else {
                    String message = resCreditCardPayment.getString("msgPaymentRejected") + ": " + responseDTO.getProcStatusMessage();
                    getCommon().addToLog(logProcessing, proxyPL, message, 3);
                }
            } else {
                getCommon().addToLog(logProcessing, proxyPL, res.getString("msgTransFailedCheck"), 3);
            }
        }
        // This return path advances the sub-bar, and settleOneTransaction advances it again after
        // the call.
        if (proxyPL != null) {
            proxyPL.incrementSubUnitsBar();
        }
        return result;
    }

    /**
     * Locks the transaction row without waiting and confirms it is still eligible. A busy row or
     * changed status writes a level-2 log line and returns false, leaving the transaction
     * untouched.
     */
    private boolean lockAndCheckShouldProcessCCT(CreditCardTransaction creditCardTransaction, ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
                    ABSResourceBundle resCreditCardPayment, boolean manualPayment) throws ServerArchipelException {
        try {
            // NOWAIT makes a concurrent holder fail at once with ResourceBusyException instead of
            // blocking the run.
            pdCreditCardTransaction.lockAndGetUpdateInfo(creditCardTransaction, "NOWAIT");
        } catch (ResourceBusyException e) {
            String message = MessageFormat.format(resCreditCardPayment.getString("msgCCTLocked"), creditCardTransaction.getID());
            getCommon().addToLog(logProcessing, proxyPL, message, 2);
            return false;
        }
        // Check that status is still 0 (NOT PROCESSED AUTOMATICALLY) or, when processing manually, that status is still 3 (ERROR)
        int actualStatus = (int) HelperService.getIDByCode("CREDITCARDTRANSACTION", "CREDITCARDTRANSACTION_ID", "STATUS", creditCardTransaction.getID());
        // Case by case: status 0 always passes; status 3 passes only for manual payments; any
        // other status fails. For example, an automatic run finding status 3 skips the row.
        if (0 != actualStatus
                        && (!manualPayment || 3 != actualStatus)) {
            String message = MessageFormat.format(resCreditCardPayment.getString("msgCCTStatusChanged"), creditCardTransaction.getID(), actualStatus);
            getCommon().addToLog(logProcessing, proxyPL, message, 2);
            return false;
        }
        return true;
    }

    /**
     * Writes the customer and amount line for a transaction about to be charged, only when a log
     * file or progress listener exists.
     */
    private void logProcessedTransactions(CreditCardTransaction creditCardTransaction, double amountToPay, ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing) {
        if (logProcessing != null || proxyPL != null) {
            String message = createLineInLogFile(creditCardTransaction.getCustomer(), creditCardTransaction, amountToPay);
            getCommon().addToLog(logProcessing, proxyPL, message, 1);
        }
    }

    /**
     * Charges a customer's grouped transactions as one payment in its own committed transaction.
     * Members with nothing owed are dropped. The rest must pass the card check and each lock and
     * status check, since one failure stops the whole group. On acceptance it books one payment
     * over all members and records the group size as approved. Returns 2 on acceptance, 3
     * otherwise.
     */
    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
    public int processGroupedCreditCardTransactionsForPayment(FreedomPayCCTransactionsInfo groupedCCTsInfo, ABSResourceBundle res, ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
                    ABSResourceBundle resCreditCardPayment) throws ServerArchipelException {
        int result = 3;
        List<CreditCardTransaction> creditCardTransactions = new ArrayList<>();
        // Fills the list with members that owe a positive amount and stores the summed amounts on
        // groupedCCTsInfo.
        double groupedChargeAmount = computeGroupAmountsAndFillCreditCardTransactions(groupedCCTsInfo, creditCardTransactions, proxyPL, logProcessing, resCreditCardPayment);

        // No member owes anything, so there is nothing to charge.
        if (creditCardTransactions.isEmpty()) {
            return result;
        }
        // The card check uses the first member's customer, and a rejection is applied to every
        // member through the list.
        CustomerCreditCard customerCreditCard = checkAndGetCustomerCreditCard(creditCardTransactions.get(0), creditCardTransactions, proxyPL, logProcessing, resCreditCardPayment);

        if (customerCreditCard != null && groupedChargeAmount > 0) {
            // The member with the earliest invoice date becomes the header that keys the request,
            // logs and payment.
            CreditCardTransaction headerCCT = findMainCreditCardTransaction(creditCardTransactions);
            logProcessedTransactions(headerCCT, groupedCCTsInfo.getAmount(), proxyPL, logProcessing);
            for (CreditCardTransaction cct : creditCardTransactions) {
                // Automatic rules apply here (manual false), so members in status 3 stop the
                // group; locks taken before the stop are kept in this transaction until it ends.
                if (!lockAndCheckShouldProcessCCT(cct, proxyPL, logProcessing, resCreditCardPayment, false)) {
                    return result;
                }
            }
            ResponseDTO responseDTO =
                            processGroupedPaymentWithCard(headerCCT, creditCardTransactions, customerCreditCard, groupedCCTsInfo, resCreditCardPayment, proxyPL, logProcessing, res);
            if (responseDTO != null) {
                if (ABSStringUtils.isEmpty(responseDTO.getProcStatusMessage())) {
                    if (hasClosedARTransaction(headerCCT)) {
                        logExistingClosedARTransaction(proxyPL, logProcessing, headerCCT);
                    } else {
                        // Creates one payment for the summed charge and applies it to each member.
                        processGroupedPaymentAfterSettle(creditCardTransactions, groupedChargeAmount, headerCCT, responseDTO, logProcessing);
                        getCommon().addToLog(logProcessing, proxyPL, resCreditCardPayment.getString("msgPaymentAccepted"), 1);
                    }
                    // settleOneGroupedTransaction adds this count to its authorized total.
                    groupedCCTsInfo.setApprovedTransactions(creditCardTransactions.size());
                    result = 2;
                } else {
                    String message = resCreditCardPayment.getString("msgPaymentRejected") + ": " + responseDTO.getProcStatusMessage();
                    getCommon().addToLog(logProcessing, proxyPL, message, 3);
                }
            } else {
                getCommon().addToLog(logProcessing, proxyPL, res.getString("msgTransFailedCheck"), 3);
            }
        }
        return result;
    }

    /**
     * Records that an accepted charge was not booked because the transaction already points to a
     * closed AR transaction. The web service log gets the message and return code "NO_PROCESS",
     * with its decision left unchanged, and the process log gets a level-2 line.
     */
    public void logExistingClosedARTransaction(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, CreditCardTransaction headerCCT) throws ServerArchipelException {
        String procStatusMessage = "There is already an ARTransation with id: " + headerCCT.getArtransaction().getID() + " and it is closed";
        updateWebServiceLog(headerCCT.getID(), null, procStatusMessage, "NO_PROCESS");
        getCommon().addToLog(logProcessing, proxyPL, procStatusMessage, 2);
    }

    /**
     * Loads each grouped transaction and asks for its open amounts; members with a positive charge
     * are added to the list, with their charge stored on the member. The CHARGE and TOTAL sums are
     * rounded to the first member's currency decimals and saved as the group amount and tax
     * amount. For example, charges 30 and 20 with totals 60 and 40 give 50 and 100.
     */
    private double computeGroupAmountsAndFillCreditCardTransactions(FreedomPayCCTransactionsInfo groupedCCTsInfo, List<CreditCardTransaction> creditCardTransactions,
                    ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, ABSResourceBundle resCreditCardPayment) throws ServerArchipelException {
        double groupedChargeAmount = 0;
        double groupedTotalAmount = 0;
        for (long cctID : groupedCCTsInfo.getCreditCardTransactionIds()) {
            CreditCardTransaction cct = new CreditCardTransaction(cctID);
            loadInfoCreditCardTransaction(cct);
            Map<Amount, Double> amountToPayForInvoice = checkAndGetAmountToPayForInvoice(cct, proxyPL, logProcessing, resCreditCardPayment);
            cct.setAmount(amountToPayForInvoice.get(Amount.CHARGE));
            // Members owing nothing were already marked rejected by
            // checkAndGetAmountToPayForInvoice and are left out here.
            if (cct.getAmount() > 0) {
                groupedChargeAmount += amountToPayForInvoice.get(Amount.CHARGE);
                groupedTotalAmount += amountToPayForInvoice.get(Amount.TOTAL);
                creditCardTransactions.add(cct);
            }
        }
        // With no remaining members the group info keeps its old amounts and 0 is returned.
        if (!creditCardTransactions.isEmpty()) {
            int invoiceAmountDecimals = creditCardTransactions.get(0).getCustomer().getCurrency().getInvoiceAmountDecimals();
            groupedChargeAmount = ABSNumberUtils.round(groupedChargeAmount, invoiceAmountDecimals);
            groupedTotalAmount = ABSNumberUtils.round(groupedTotalAmount, invoiceAmountDecimals);
            groupedCCTsInfo.setAmount(groupedChargeAmount);
            groupedCCTsInfo.setTaxAmount(groupedTotalAmount);
        }
        return groupedChargeAmount;
    }

    /**
     * Books one payment for the whole group: a remit batch and a single AR transaction for the
     * summed charge, then each member is linked to that AR transaction and gets the payment
     * applied.
     */
    private void processGroupedPaymentAfterSettle(List<CreditCardTransaction> creditCardTransactions, double groupedChargeAmount, CreditCardTransaction headerCCT, ResponseDTO responseDTO,
                    ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
        RemitBatch remitBatch = new RemitBatch();
        PaymentProcessingDTO paymentDTO = buildPaymentProcessingDTO(responseDTO, headerCCT, false);
        paymentDTO.setAmount(groupedChargeAmount);
        // The remit batch is loaded for the header's business unit with the group total and the
        // automatic payment type.
        loadRemitBatch(remitBatch, headerCCT.getBusinessUnit(), groupedChargeAmount, paymentDTO.getRemitBatchPaymentType());
        ARTransaction mainARTransaction = createARTransaction(headerCCT.getCustomer(), remitBatch, headerCCT.getBusinessUnit(), paymentDTO);
        // Each member gets the AR transaction ID written to its row and its own cash application,
        // using the automatic origin code.
        for (CreditCardTransaction cct : creditCardTransactions) {
            cct.setArtransaction(mainARTransaction);
            pdCreditCardTransaction.updateColumn("CREDITCARDTRANSACTION", "ARTRANSACTION_ID", cct.getID(), Long.valueOf(mainARTransaction.getID()));
            applyPayment(cct, paymentDTO.getCashApplicationOrigin(), logProcessing);
        }
    }

    /**
     * Builds the payment data for an accepted charge. With a transaction the amount comes from it,
     * otherwise from the amount the service authorized. Each of the four origin and type codes
     * takes one value for manual payments and another for automatic ones. The masked number
     * becomes the remit identification.
     */
    private PaymentProcessingDTO buildPaymentProcessingDTO(ResponseDTO responseDTO, CreditCardTransaction creditCardTransaction, boolean manualPayment) {
        PaymentProcessingDTO dto = new PaymentProcessingDTO();
        // The grouped flow passes the header here and then overwrites the amount with the group
        // total.
        if (creditCardTransaction != null) {
            dto.setAmount(creditCardTransaction.getAmount());
        } else {
            dto.setAmount(responseDTO.getAmount());
        }
        dto.setArTransactionOrigin(manualPayment ? 18 : 14);
        dto.setArTransactionPaymentType(manualPayment ? 2 : 11);
        dto.setCashApplicationOrigin(manualPayment ? (byte) 9 : (byte) 7);
        dto.setRemitBatchPaymentType(manualPayment ? 2 : 11);
        dto.setPaymentReference(getPaymentReference(responseDTO));
        dto.setRemitIdentification(responseDTO.getAccountNumberMasked());
        return dto;
    }

    /**
     * Chooses the payment reference from the card type: American Express gets one fixed reference,
     * every other type the other.
     */
    private String getPaymentReference(ResponseDTO responseDTO) {
        return responseDTO.getCustomerCreditCard().getCardType() == CustomerCreditCard.CardType.AMERICANEXPRESS ?
                        "RECURAME" :
                        "RECURMCV";
    }

    /**
     * Returns the customer's card when the customer pays by card, has a stored card that has not
     * expired, and the card has a token. The first failing check logs a level-3 line and marks the
     * transaction, plus any listed group members, rejected; status 4 is used for a non-card
     * customer and 3 for the card problems.
     */
    private CustomerCreditCard checkAndGetCustomerCreditCard(CreditCardTransaction creditCardTransaction, List<CreditCardTransaction> creditCardTransactions, ProxyCallbackProgressListener proxyPL,
                    ScheduledProcessLogFile logProcessing, ABSResourceBundle resCreditCardPayment) throws ServerArchipelException {
        Customer customer = creditCardTransaction.getCustomer();
        // The payment type must be 2 for a card charge to go ahead.
        if (2 != pdCustomer.getCustomerPaymentType(customer.getID())) {
            getCommon().addToLog(logProcessing, proxyPL, getMessageForCustomer(resCreditCardPayment.getString("msgCustomerNotUsingCard"), customer), 3);
            String procStatusMessage = resCreditCardPayment.getString("procMsgPaymentNotCC");
            updateCreditCardTransactionWhenWrongSetupRejected(creditCardTransaction, procStatusMessage, 4, creditCardTransactions);
            return null;
        }
        CustomerCreditCard customerCreditCard = new CustomerCreditCard(customer.getID());
        try {
            // NoDataFoundException is the no-card case; other exceptions go up to the caller.
            pdCustomerCreditCard.load(customerCreditCard, false);
        } catch (NoDataFoundException e) {
            getCommon().addToLog(logProcessing, proxyPL, getMessageForCustomer(resCreditCardPayment.getString("msgNoCardForCustomer"), customer), 3);
            String procStatusMessage = resCreditCardPayment.getString("procNoCardOrToken");
            updateCreditCardTransactionWhenWrongSetupRejected(creditCardTransaction, procStatusMessage, 3, creditCardTransactions);
            return null;
        }
        // isAfter means a card expiring today is still used.
        if (LocalDate.now().isAfter(customerCreditCard.getCardExpiryDate())) {
            getCommon().addToLog(logProcessing, proxyPL, getMessageForCustomer(resCreditCardPayment.getString("msgCardExpiredForCustomer"), customer), 3);
            String procStatusMessage = resCreditCardPayment.getString("procMsgExpired");
            updateCreditCardTransactionWhenWrongSetupRejected(creditCardTransaction, procStatusMessage, 3, creditCardTransactions);
            return null;
        }
        // Only a null token is rejected here; an empty token passes this check.
        if (customerCreditCard.getToken() == null) {
            getCommon().addToLog(logProcessing, proxyPL, getMessageForCustomer(resCreditCardPayment.getString("msgNoToken"), customer), 3);
            String procStatusMessage = resCreditCardPayment.getString("procNoCardOrToken");
            updateCreditCardTransactionWhenWrongSetupRejected(creditCardTransaction, procStatusMessage, 3, creditCardTransactions);
            return null;
        }
        return customerCreditCard;
    }

    /**
     * Fills the message arguments with the customer number as {0} and name as {1}.
     */
    private String getMessageForCustomer(String messageToFormat, Customer customer) {
        return MessageFormat.format(messageToFormat, customer.getNumber(), customer.getName());
    }

    /**
     * Returns the open CHARGE and TOTAL amounts for the transaction's invoice. When CHARGE is zero
     * or less it also logs a level-1 "nothing to pay" line and marks the transaction with status
     * 4, leaving callers to skip the charge by testing the amount.
     */
    private Map<Amount, Double> checkAndGetAmountToPayForInvoice(CreditCardTransaction creditCardTransaction, ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
                    ABSResourceBundle resCreditCardPayment) throws ServerArchipelException {
        Map<Amount, Double> result = pdARTransaction.getOpenDebitAmountPerInvoice(creditCardTransaction.getInvoiceHeader().getID());
        // A missing CHARGE entry would fail here, so the loader is expected to always supply it.
        if (result.get(Amount.CHARGE).doubleValue() <= 0) {
            String message = MessageFormat.format(resCreditCardPayment.getString("msgNothingToPay"), creditCardTransaction.getInvoiceHeader().getInvoiceNumber(),
                            creditCardTransaction.getCustomer().getNumber(), creditCardTransaction.getCustomer().getName());
            getCommon().addToLog(logProcessing, proxyPL, message, 1);
            updateCreditCardTransactionWhenWrongSetupRejected(creditCardTransaction, message, 4, null);
        }
        return result;
    }

    /**
     * Scheduled entry point: creates the process log for today and the plant, then settles either
     * customer groups or all eligible transactions for the plant depending on
     * GROUPELECTRONICPAYMENTS. Runtime exceptions are rethrown unchanged; other exceptions are
     * logged, set the plant process status to 3 and go to the handler. The log is always ended in
     * finally.
     */
    @Override
    public void processCreditCardTransactions(PlantProcess plantprocess) throws ServerArchipelException {
        int groupElectronicPayments = getIntSettingValue("GROUPELECTRONICPAYMENTS");
        ABSResourceBundle res = ABSResourceBundle.getBundle("CreditCardTransaction_Res", ABSStringUtils.getLocale(getCurrentLanguage().getCode()));
        ABSResourceBundle resCreditCardPayment = ABSResourceBundle.getBundle("CreditCardPayment_Res");
        ScheduledProcessLogFile logProcessing = null;
        HashMap<RemitBatch, List<Long>> cctsPerRB;
        List<Long> transactionsIDs;
        try {
            logProcessing = getCommon().createLogFile(Date.valueOf(LocalDate.now()), plantprocess.getPlant(), plantprocess, "SettleTransactions");
            cctsPerRB = new HashMap<>();
            // A value of 1 switches to grouped processing, which asks the data layer for
            // transactions already grouped per customer.
            if (groupElectronicPayments == 1) {
                processGroupedTransactions(plantprocess, res, null, logProcessing, resCreditCardPayment);
            } else {
                // All eligible IDs for the plant go into one new remit batch, so
                // settleTransactions sees a single batch.
                transactionsIDs = pdCreditCardTransaction.getCollectionForTakeElectronicPaymentFreedomPay(plantprocess.getPlant().getID());
                cctsPerRB.put(new RemitBatch(), transactionsIDs);
                // Passing the plant process makes settleTransactions run as automatic and leave
                // ending the log to this method.
                settleTransactions(null, cctsPerRB, -1, plantprocess, logProcessing);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            // The log may be null when creating it was what failed.
            if (logProcessing != null) {
                logProcessing.addMessageLinePlusNewLine(res.getString("msgError") + " " + e.getMessage(), 3);
            }
            plantprocess.setStatus(3);
            ExceptionHandlerServer.handle(e, res.getString("msgError"));
            return;
        } finally {
            // Runs on every path, including the return in the catch and rethrown runtime
            // exceptions.
            if (logProcessing != null) {
                logProcessing.end();
            }
        }
    }

    /**
     * Loads the plant's transactions grouped per customer and settles each group in turn; a
     * failing group is logged by settleGroupedTransactions and the loop goes on.
     */
    private void processGroupedTransactions(PlantProcess plantProcess, ABSResourceBundle res, ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
                    ABSResourceBundle resCreditCardPayment) throws ServerArchipelException {
        List<FreedomPayCCTransactionsInfo> groupedCCTsPerCustomer =
                        pdCreditCardTransaction.getGroupedCollectionForTakeElectronicPaymentFreedomPay(plantProcess.getPlant().getID());
        for (FreedomPayCCTransactionsInfo cctInfo : groupedCCTsPerCustomer) {
            settleGroupedTransactions(cctInfo, res, proxyPL, logProcessing, resCreditCardPayment);
        }
    }

    /**
     * Keeps only the calendar date as written in the text; the offset is not used to convert it.
     */
    private static Date parseDate(String text, String pattern) {
        ZonedDateTime parsedDate = parseZonedDateTime(text, pattern);
        return Date.valueOf(parsedDate.toLocalDate());
    }

    /**
     * Keeps the written wall-clock time; the offset is dropped, not applied.
     */
    private static Timestamp parseTimestamp(String text, String pattern) {
        ZonedDateTime parsedDate = parseZonedDateTime(text, pattern);
        return Timestamp.valueOf(parsedDate.toLocalDateTime());
    }

    /**
     * Throws DateTimeParseException when the text does not match the pattern, which the calling
     * flows' exception handling then receives.
     */
    private static ZonedDateTime parseZonedDateTime(String text, String pattern) {
        return ZonedDateTime.parse(text, DateTimeFormatter.ofPattern(pattern));
    }
}

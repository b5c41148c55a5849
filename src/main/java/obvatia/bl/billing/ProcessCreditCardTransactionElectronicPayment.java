/*
 * Turns a settled electronic credit card payment into booked and applied cash, and cancels card
 * transactions under an optimistic lock. processPaymentAfterSettle finds or creates an open remit
 * batch for the business unit, today's date and the payment type. It then creates a closed credit
 * AR transaction in that batch and links it to the card transaction. Last, it applies the amount
 * either to an invoice or to a statement's open debit transactions. The log helpers build
 * fixed-width lines for a ScheduledProcessLogFile, and a null log stands for a manual payment.
 * Shared logic comes from ProcessCreditCardTransactionCommon, which is fetched from the bean
 * container on each call.
 */
package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.ProcessCreditCardTransactionsInterface;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantPaymentCredentials;
import obvatia.bl.session.AppServerCache;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDARTransactionType;
import obvatia.dal.billing.IPDCreditCardTransaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDRemitBatch;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlantPaymentCredentials;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.stereotype.Service;

@Service

public class ProcessCreditCardTransactionElectronicPayment implements MethodObject, ProcessCreditCardTransactionsInterface {

    /**
     * Single-character separator placed between the fixed-width columns of every log line built
     * below.
     */
    public static final String SPACE = " ";
    public static final String ZERO = "0";
    /**
     * Persistence helpers for the card transaction, remit batch, AR transaction, invoice, business
     * unit, customer and plant credential rows that the methods below read and write.
     */
    protected IPDCreditCardTransaction pdCreditCardTransaction;
    protected IPDRemitBatch pdRemitBatch;
    protected IPDARTransaction pdARTransaction;
    protected IPDARTransactionType pdARTransactionType;
    protected IPDInvoiceHeader pdInvoiceHeader;
    protected IPDBusinessUnit pdBusinessUnit;
    protected BillingService billingService;
    protected IPDCustomer pdCustomer;
    protected IPDPlantPaymentCredentials pdPlantPaymentCredentials;
    /**
     * Resolves system user names for the record-changed message and status IDs for new remit
     * batches.
     */
    private AppServerCache appServerCache;

    public enum Amount {

        CHARGE,
        TOTAL,
        LINE_TOTAL,
        LINE_TAX
    }

    /**
     * Optimistic-lock cancel: the row is locked first, then its timestamp and last system user are
     * compared with the caller's copy. Any difference means someone else saved the record after
     * the caller loaded it, so nothing is updated. Otherwise the status is updated through the
     * common helper, with null for both extra arguments.
     */
    @Override
    public void cancelTransaction(CallbackObject pl, CreditCardTransaction parentCreditCardTrans,
            ARTransactionType arTransType, String remarkText, int action, boolean cancelStatement, long buID) throws ServerArchipelException {
        ABSResourceBundle res = ABSResourceBundle.getBundle("CreditCardTransaction_Res", ABSStringUtils.getLocale(getCurrentLanguage().getCode()));
        try {
            POUpdateInfo poUpdateInfo = pdCreditCardTransaction.lockAndGetUpdateInfo(parentCreditCardTrans, "NOWAIT");
            if (!poUpdateInfo.getTimestamp().equals(parentCreditCardTrans.getTimestamp())
                    || poUpdateInfo.getSystemUserID() != parentCreditCardTrans.getSystemUserID()) {
                // Raised inside the try so the catch below can build the user-facing message from
                // the lock's update info.
                throw new RecordChangedException(poUpdateInfo);
            } else {
                getCommon().updateCreditCardTransactionStatus(parentCreditCardTrans, null, null);
            }
        } catch (RecordChangedException rce) {
            // Builds a message of the form cannot save, record changed by a user name, at a
            // timestamp, taking the name from the cache; it is only logged, then the exception is
            // rethrown.
            String errorMessage = res.getString("msgCannotSave") + " " + res.getString("msgRecordChangedBy") + " " + 
                    appServerCache.getSysUserName(rce.getPOUpdateInfo().getSystemUserID()) + " " + 
                    res.getString("at") + " " + rce.getPOUpdateInfo().getTimestamp();
            ExceptionHandlerServer.handleWithLogOnly(rce, errorMessage);
            throw asServerException(rce);
        } catch (ProcessCancelledException pce) {
            // Cancellation passes through unchanged, so the generic catch below does not log it as
            // an error.
            throw pce;
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgError"));
            throw asServerException(ex);
        }
    }

    /**
     * Used as "throw asServerException(e)": only a ServerArchipelException is returned, for the
     * caller to throw. A runtime exception is rethrown here as is, and any other checked exception
     * is wrapped in a RuntimeException.
     */
    private static ServerArchipelException asServerException(Exception ex) {
        if (ex instanceof ServerArchipelException) {
            return (ServerArchipelException) ex;
        }
        if (ex instanceof RuntimeException) {
            throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
    }

    @Override
    public void refundTransactions(CallbackObject pl, ArrayList<Long> transactions, long buID,
            ArrayList<ARTransaction> refundARTrans, boolean fullRefund, double refundAmount, String remark, PlantProcess pp, String dialogCode) throws ServerArchipelException {
    }

    @Override
    public void resendBatch(CallbackObject pl, ArrayList<Long> transactions, long buID, RemitBatch remitBatch, PlantProcess pp, String dialogCode) throws ServerArchipelException {
    }

    @Override
    public int settleTransactions(CallbackObject pl, HashMap<RemitBatch, List<Long>> cctsPerRB, long buID, PlantProcess pp, ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
        return 0;
    }

    @Override
    public <T extends PersistentObject> void resetPassword(T creditCardDto) throws ServerArchipelException {
    }

    @Override
    public <T extends PersistentObject> String testCredentials(T creditCardDto) throws ServerArchipelException {
        return null;
    }

    /**
     * An ID of zero or less means the batch is not stored yet, so an open batch for this business
     * unit, today's date and this payment type is looked up first. If none is found, a new batch
     * is filled and inserted with this amount as its starting total. Otherwise the amount is added
     * to the existing total; for example, an open batch at 100 receiving 25 ends at 125.
     */
    public void loadRemitBatch(RemitBatch remitBatch, BusinessUnit bu, double amount, int paymentType) throws ServerArchipelException {
        if (remitBatch.getID() <= 0) {
            pdRemitBatch.loadOpenRemitBatchForBUDateAndPaymentType(remitBatch, bu.getID(), new Date(System.currentTimeMillis()), paymentType);
        }
        if (remitBatch.getID() <= 0) {
            // A new batch already starts at this payment's amount, so no increase call follows
            // here.
            fillNewRemitBatch(remitBatch, bu, amount, paymentType);
            pdRemitBatch.create(remitBatch);
        } else {

            pdRemitBatch.increaseRBTotalAmount(remitBatch.getID(), amount);
        }

    }

    /**
     * Fills a new RemitBatch. It doesn't insert into the database.
     */
    protected void fillNewRemitBatch(RemitBatch remitBatch, BusinessUnit bu, double amount, int paymentType) throws ServerArchipelException {
        remitBatch.setBusinessUnit(bu);
        remitBatch.setBatchDate(java.sql.Date.valueOf(LocalDate.now()));
        remitBatch.setTotalAmount(amount);
        remitBatch.setStatus(new Status(appServerCache.getStatusID("RB", "1", getCurrentLocale())));
        remitBatch.setPaymentType(paymentType);

    }

    /**
     * Builds a credit ("C") AR transaction for the bill-to customer only, dated now, in the
     * customer's currency. Amount, payment type, remit identification, payment reference and
     * origin are taken from the DTO. It is created already closed and attached to the given remit
     * batch.
     */
    public ARTransaction createARTransaction(Customer customer, RemitBatch remitBatch, BusinessUnit businessUnit, PaymentProcessingDTO dto) throws ServerArchipelException {
        ARTransaction art = new ARTransaction();
        art.setBusinessUnit(businessUnit);
        art.setBillToCustomerLinK(new CustomerLink(customer.getID()));
        art.setDelToCustomerLink(null);
        art.setArtransactionDate(new Date(System.currentTimeMillis()));
        art.setDebitCredit("C");
        art.setARTransactionType((ARTransactionType) (pdARTransactionType.getARTransactionType("C", 5)));
        art.setCurrency(customer.getCurrency());
        art.setAmount(dto.getAmount());
        art.setPaymenttype(dto.getArTransactionPaymentType());
        art.setRemitIdentification(dto.getRemitIdentification());
        art.setPaymentReference(dto.getPaymentReference());
        art.setRemitBatch(remitBatch);
        art.setOrigin(dto.getArTransactionOrigin());
        art.setIsOpen_YN(false);

        long id = pdARTransaction.create(art);
        // The generated ID only exists after the insert, so a second update makes the row refer to
        // itself as its original transaction; the object is then set to match.
        pdARTransaction.updateColumn("ARTRANSACTION", "ORIGINALTRANSACTION_ID", id, id);
        art.setOriginalArtransaction(id);
        return art;
    }

    /**
     * Nothing is applied when the card transaction has no invoice header. Document type 1 goes to
     * the common invoice application and type 2 to the statement path; any other type applies
     * nothing. In both paths the applied amount starts at 0 and the whole AR transaction amount is
     * the payment.
     */
    protected void applyPayment(CreditCardTransaction creditCardTransaction, byte cashApplicationOrigin, ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
        if (creditCardTransaction.getInvoiceHeader() == null) {
            return;
        }
        double appliedAmount = 0;
        // document type 1: invoice, 2: statement
        if (creditCardTransaction.getInvoiceHeader().getDocumentType() == 1) {
            getCommon().applyCashForInvoice(logProcessing, creditCardTransaction, appliedAmount, creditCardTransaction.getArtransaction().getAmount(), cashApplicationOrigin);
        } else if (creditCardTransaction.getInvoiceHeader().getDocumentType() == 2) {
            applyCashForStatementARTransactions(creditCardTransaction, appliedAmount, creditCardTransaction.getArtransaction().getAmount(), cashApplicationOrigin);
        }
    }

    /**
     * Loads the open debit AR transactions for the statement's header and keeps only those with a
     * positive amount, filling each one's discount. It sums the applied amounts they then carry
     * and passes the kept list to applyCash together with the remainder, rounded to the currency's
     * invoice decimals. For example, a payment of 100 with applied amounts 30 and 50 gives a
     * remainder of 20. If no positive transaction exists, nothing is applied.
     */
    protected void applyCashForStatementARTransactions(CreditCardTransaction cct, double appliedAmount, double paymentARTransAmount, byte cashApplicationOrigin) throws ServerArchipelException {
        boolean existsARTransToApply = false;
        List<ARTransaction> financeChargeList = new ArrayList<>();
        if (appliedAmount < paymentARTransAmount) {
            List<ARTransaction> openDebitStatementARTransactionList
                    = pdARTransaction.getOpenDebitArtransForCCTAcceptPayment(cct.getInvoiceHeader().getID());
            for (ARTransaction arTransaction : openDebitStatementARTransactionList) {
                if (arTransaction.getAmount() > 0) {
                    getCommon().fillARTransactionDiscount(arTransaction);
                    financeChargeList.add(arTransaction);
                    appliedAmount += arTransaction.getAppliedAmount();
                    existsARTransToApply = true;
                }
            }
        }
        if (existsARTransToApply) {
            double difference = ABSNumberUtils.round(paymentARTransAmount - appliedAmount, cct.getArtransaction().getCurrency().getInvoiceAmountDecimals());
            billingService.applyCash(financeChargeList, cct.getArtransaction().getID(), difference, false, null, cashApplicationOrigin);
        }
    }
    
    /**
     * One fixed-width log line: customer number (12), name (30), invoice number (20), formatted
     * amount (10) and retry trace (4), each right-padded and separated by a space. The card
     * transaction must have an invoice header.
     */
    public String createLineInLogFile(Customer cust, CreditCardTransaction cct, double amount) {
        return ABSStringUtils.RightPad(String.valueOf(cust.getNumber()), 12, ' ')
                + SPACE
                + ABSStringUtils.RightPad(cust.getName(), 30, ' ')
                + SPACE
                + ABSStringUtils.RightPad(String.valueOf(cct.getInvoiceHeader().getInvoiceNumber()), 20, ' ')
                + SPACE
                + ABSStringUtils.RightPad(getCommon().getFormat().format(amount), 10, ' ')
                + SPACE
                + ABSStringUtils.RightPad(String.valueOf(cct.getRetryTrace()), 4, ' ');
    }

    /**
     * Order matters: the card transaction is loaded first, because the business unit and bill-to
     * customer read afterwards come from it. The customer is then replaced by the fuller record
     * loaded for card transactions.
     */
    public void loadInfoCreditCardTransaction(CreditCardTransaction cct) throws ServerArchipelException {
        pdCreditCardTransaction.load(cct);
        pdBusinessUnit.loadInfo(cct.getBusinessUnit());
        cct.setCustomer(pdCustomer.loadCustInfoForCCT(cct.getBillToCustomerLink().getCustomer().getID()));
    }

    public ScheduledProcessLogFile createScheduledProcessLogFile(PlantProcess plantprocess) throws ServerArchipelException {
        // Stays -1 when no log process job applies.
        long absLogProcessJobID = -1;
        int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant());
        // a log process job is only used when the log destination is not a file (1)
        if (settingLogDestination > -1 && settingLogDestination != 1) {
            AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();
            if (absLogProcessJob != null) {
                absLogProcessJobID = absLogProcessJob.getID();
            }
        }
        ScheduledProcessLogFile logProcessing = new ScheduledProcessLogFile(
                plantprocess.getProcess().getLogFileName(),
                ABSStringUtils.getTimestampToString(plantprocess.getLastRun()),
                null, 0, absLogProcessJobID, settingLogDestination);
        // Starts the log with an empty line.
        logProcessing.addMessageLinePlusNewLine("");
        return logProcessing;
    }


    /**
     * Writes total, authorized and failed counts, each label padded to 42 and count to 10; failed
     * is total minus authorized, so 10 and 7 give 3. With a null log, as on a manual payment,
     * nothing is written.
     */
    public void addBatchInfoToLog(int numberOfTransactions, int authorizedTransactions, ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
        ABSResourceBundle res = ABSResourceBundle.getBundle("CreditCardTransaction_Res", ABSStringUtils.getLocale(getCurrentLanguage().getCode()));
        if (logProcessing != null) {
            String totalLine = ABSStringUtils.RightPad(res.getString("TotalNumber"), 42, ' ')
                    + SPACE
                    + ABSStringUtils.RightPad(String.valueOf(numberOfTransactions), 10, ' ');
            String authorizedLine = ABSStringUtils.RightPad(res.getString("AuthorizedNumber"), 42, ' ')
                    + SPACE
                    + ABSStringUtils.RightPad(String.valueOf(authorizedTransactions), 10, ' ');
            String failedLine = ABSStringUtils.RightPad(res.getString("FailedNumber"), 42, ' ')
                    + SPACE
                    + ABSStringUtils.RightPad(String.valueOf(numberOfTransactions - authorizedTransactions), 10, ' ');
            logProcessing.addMessageLinePlusNewLine(totalLine);
            logProcessing.addMessageLinePlusNewLine(authorizedLine);
            logProcessing.addMessageLinePlusNewLine(failedLine);
        }
    }

    /**
     * Looked up from the bean container on every call rather than kept in a field.
     */
    public ProcessCreditCardTransactionCommon getCommon() {
        return Main.getBean(ProcessCreditCardTransactionCommon.class);
    }

    /**
     * Order matters: the remit batch comes first because the AR transaction references it. The
     * card transaction row and object are then linked to the new AR transaction before
     * applyPayment, which reads the payment amount through getArtransaction. Customer and business
     * unit must already be set, for example by loadInfoCreditCardTransaction.
     */
    public void processPaymentAfterSettle(RemitBatch remitBatch, CreditCardTransaction creditCardTransaction, PaymentProcessingDTO dto, ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
        loadRemitBatch(remitBatch, creditCardTransaction.getBusinessUnit(), dto.getAmount(), dto.getRemitBatchPaymentType());
        ARTransaction arTransaction = createARTransaction(creditCardTransaction.getCustomer(), remitBatch, creditCardTransaction.getBusinessUnit(), dto);
        pdCreditCardTransaction.updateColumn("CREDITCARDTRANSACTION", "ARTRANSACTION_ID", creditCardTransaction.getID(), arTransaction.getID());
        creditCardTransaction.setArtransaction(arTransaction);
        applyPayment(creditCardTransaction, dto.getCashApplicationOrigin(), logProcessing);
    }

    /**
     * False when there is no AR transaction at all; true only for a linked transaction that is
     * closed.
     */
    public boolean hasClosedARTransaction(CreditCardTransaction creditCardTransaction) {
        return creditCardTransaction.getArtransaction() != null
                && !creditCardTransaction.getArtransaction().isIsOpen_YN();
    }

    /**
     * A run without a scheduled log is treated as a manual payment.
     */
    protected boolean isManualPayment(ScheduledProcessLogFile logProcessing) {
        return logProcessing == null;
    }

    /**
     * Returns null for a null plant. If loading fails, the exception goes to the server handler
     * and null is returned instead of propagating it.
     */
    public PlantPaymentCredentials getPlantPaymentCredentials(Plant plant) throws ServerArchipelException {
        PlantPaymentCredentials plantPaymentCredentials = null;
        if (plant == null) {
            return null;
        }
        try {
            plantPaymentCredentials = new PlantPaymentCredentials(plant.getID());
            pdPlantPaymentCredentials.load(plantPaymentCredentials);
            return plantPaymentCredentials;
        } catch (ServerArchipelException sae) {
            ExceptionHandlerServer.handle(sae);
            plantPaymentCredentials = null;
        }
        return null;
    }
}

package obvatia.bl.billing;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDCashApplication;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDSoilCount;
import obvatia.dal.billing.IPDSoilCountLine;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDSoilTicketLine;
import obvatia.dal.billing.IPDStatementLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class BillingService extends GenericService {

	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDARTransaction pdARTransaction;
	private IPDStatementLine pdStatementLine;
	private IPDSoilTicket pdSoilTicket;
	private IPDSoilTicketLine pdSoilTicketLine;
	private IPDSoilCount pdSoilCount;
	private IPDSoilCountLine pdSoilCountLine;
	private IPDCashApplication pdCashApplication;

	/**
	 * adds a credit invoice header for the original invoice and for the
	 * invoices of type 2 (split up 2nd part) (if any)
	 * 
	 * @param rootCreditedInvoiceHeader
	 *            the original invoice header for which the credit should be
	 *            created
	 * @param restoreCutOff
	 *            true if the cutoff for the original invoice is restored, false
	 *            otherwise
	 * @param createCreditInvoice
	 *            true if a credit invoice is needed, false if a draft is edited
	 *            and split up 2 needs to be changed as well
	 * @param childComments
	 *            the list with comments, the first element is adapted to the
	 *            invoice number of each split up invoice
	 * @param creditReasonCode
	 *            the credit reason code
	 * @return the id for the last added invoice
	 * @throws ServerArchipelException
	 */
	protected long addManualCreditInvoiceHeaderAndAddInvoices(InvoiceHeader rootCreditedInvoiceHeader, boolean restoreCutOff, boolean createCreditInvoice, List<String> childComments, ReasonCode creditReasonCode)
			throws ServerArchipelException {
		ArrayList addInvoices = new ArrayList();
		boolean addSplitUp = true;
		// When a credit invoice is requested for an invoice that has a parent or is already
		// credited, the split-up invoices of type 2 are not added.
		if (createCreditInvoice && (rootCreditedInvoiceHeader.getParentInvoiceHeaderID() >= 0 || rootCreditedInvoiceHeader.getCreditedInvoiceHeader() != null)) {
			addSplitUp = false;
		}
		if (rootCreditedInvoiceHeader.getSplitUpCode() != null && rootCreditedInvoiceHeader.getCustomer() != null && addSplitUp) {
			addInvoices = pdInvoiceHeader.getAddSplitUpInvoices(rootCreditedInvoiceHeader.getID(), rootCreditedInvoiceHeader.getCustomer().getID(), rootCreditedInvoiceHeader.getInvoiceDate(),
					rootCreditedInvoiceHeader.getInvoiceFrequency().getID(), rootCreditedInvoiceHeader.getInvoiceBusinessUnit().getID(), 0, "2");
		}
		if (addInvoices == null) {
			addInvoices = new ArrayList();
		}
		// The original invoice always comes first, so the comment pattern below is taken from it
		// before any split-up invoice is reached.
		addInvoices.add(0, rootCreditedInvoiceHeader);
		long idIH = -1;

		// add the credit invoice headers
		InvoiceHeader ih;
		Iterator it = addInvoices.iterator();
		String commentPattern = null;
		String comment = null;
		while (it.hasNext()) {
			ih = (InvoiceHeader) it.next();
			pdInvoiceHeader.load(ih);
			// childComments must not be empty here, or get(0) throws.
			if (rootCreditedInvoiceHeader.getSplitUpCode() != null && addSplitUp && childComments != null && childComments.get(0) != null) {
				// Invoice numbers are compared with ==; the first comment's occurrence of the
				// original number becomes the "XXX" placeholder, then each split-up invoice gets
				// its own number in it.
				if (rootCreditedInvoiceHeader.getInvoiceNumber() == ih.getInvoiceNumber()) {
					commentPattern = childComments.get(0).replace(String.valueOf(rootCreditedInvoiceHeader.getInvoiceNumber()), "XXX");
					comment = childComments.get(0).replace(String.valueOf(rootCreditedInvoiceHeader.getInvoiceNumber()), String.valueOf(ih.getInvoiceNumber()));
				} else if (commentPattern != null) {
					comment = commentPattern.replace("XXX", String.valueOf(ih.getInvoiceNumber()));
				}
				// The first comment is overwritten in the caller's list for each invoice, so the
				// list ends holding the last invoice's comment.
				childComments.set(0, comment);
			}
			// Each credit header is created in turn and only the ID of the last one is returned.
			idIH = Main.getBean(CreditInvoiceService.class)
					.addManualCreditInvoiceHeader(ih, restoreCutOff, createCreditInvoice, childComments, creditReasonCode);
		}
		return idIH;
	}

	/**
	 * Applies cash to all the specified debits. This could involve adding a
	 * write off or a discount credit, or adding a counter (overpayment debit)
	 * if there is overpayment.
	 * 
	 * @param debits
	 *            the AR debit transactions
	 * @param parentTransactionID
	 *            the ID for the parent transaction
	 * @param difference
	 *            the amount of the overpayment debit
	 * @param discount
	 *            true if an overpayment debit needs to be created, false
	 *            otherwise
	 * @param applyDate
	 *            the apply date
	 * @param cashApplicationOrigin
	 *            a byte representing which type of application is done (e.g.
	 *            manual from the entry screen, manual from manage remits,
	 *            automatic)
	 * @throws ServerArchipelException
	 *             if the data access object and/or Transaction throw exceptions
	 */
	public void applyCash(List<ARTransaction> debits, long parentTransactionID, double difference, boolean discount, Date applyDate, byte cashApplicationOrigin) throws ServerArchipelException {

		// get the typeids that will be used (for discount and overpayment
		// debit)
		long typeDebit4ID = HelperService.getIDByCode("ARTRANSACTIONTYPE", "ARTRANSACTIONTYPE_ID", "DEBITCREDIT", "D", "TYPENUMBER", Integer.valueOf(4));
		long typeCredit4ID = HelperService.getIDByCode("ARTRANSACTIONTYPE", "ARTRANSACTIONTYPE_ID", "DEBITCREDIT", "C", "TYPENUMBER", Integer.valueOf(4));

		// get the apply date for the cash application for all debits except if
		// a different apply date is specified
		Timestamp applyTimestampToday = (applyDate != null) ? new Timestamp(applyDate.getTime()) : new Timestamp(System.currentTimeMillis());
		// Without a user profile the application records -1 as the applying user.
		long currentSystemUserID = (getSession().getSysUserProfile() != null) ? getSession().getSysUserProfile().getID() : -1;
		Date applyDateToday = (applyDate != null) ? applyDate : new Date(System.currentTimeMillis());

		List<Long> debitIDs = new ArrayList<Long>();
		ARTransaction at = new ARTransaction(parentTransactionID);
		pdARTransaction.load(at);
		int decimals = at.getCurrency().getInvoiceAmountDecimals();
		// tolerance below the smallest amount unit of the currency, with the
		// sign of the parent transaction
		double limit = Math.pow(10d, -(decimals + 1d));
		// The tolerance takes the sign of the parent transaction; the check below tests both
		// directions, so only its size matters there.
		if (at.getAmount() < 0) {
			limit = -limit;
		}
		for (ARTransaction debitARTransaction : debits) {

			pdARTransaction.load(debitARTransaction);
			// -register credit entry
			// set up cash application
			debitIDs.add(debitARTransaction.getID());

			// check for an existing cash application, with the same debit
			// and credit ar transactions
			CashApplication ca = pdCashApplication.getExistingCashApplication(debitARTransaction.getID(), at.getID());
			// if no existing cash application, set up new one
			if (ca == null) {

				ca = new CashApplication();
				ca.setCreditARTransaction(at);
				ca.setDebitARTransaction(debitARTransaction);
				ca.setApplyDate(applyDateToday);
				ca.setApplyTimestamp(applyTimestampToday);
				ca.setApplySystemUserID(currentSystemUserID);
				ca.setAmount(debitARTransaction.getAppliedAmount());
				ca.setUnapplyDate(null);
				ca.setUnapplyTimestamp(null);
				ca.setUnapplySystemUserID(-1);
				ca.setUnapplied_YN(false);
				ca.setOrigin(cashApplicationOrigin);
				pdCashApplication.create(ca);
			} else {
				// if there is already a credit entry
				// for this remit and this debit
				ca.setAmount(ca.getAmount() + debitARTransaction.getAppliedAmount());
				pdCashApplication.store(ca);
			}

			// -register remit transaction for debit
			pdARTransaction.load(debitARTransaction);
			debitARTransaction.setRemitBatch(at.getRemitBatch());
			if (at.getRemitBatch() != null) {
				pdARTransaction.updateRemitBatchForARTrans(debitARTransaction.getID(), at.getRemitBatch().getID());
			}

			// check if the applied amount differs more then limit from the
			// amount and thus needs a balance out transaction
			pdARTransaction.loadInfo(at);
			double appliedAmount = debitARTransaction.getTotalAppliedAmount();

			// A balance-out is only considered when the debit is not covered within the tolerance
			// by applied amount plus discount.
			if (debitARTransaction.getAmount() - (appliedAmount + debitARTransaction.getDiscount()) > limit || debitARTransaction.getAmount() - (appliedAmount + debitARTransaction.getDiscount()) < -limit) {

				double openDiff = ABSNumberUtils.round(debitARTransaction.getAmount(), decimals) - (appliedAmount + debitARTransaction.getDiscount());

				// A write off is made for an under-payment, or for any difference on a negative
				// debit; a positive debit that is over-applied gets none.
				if (openDiff > 0 || (openDiff < 0 && debitARTransaction.getAmount() < 0)) {

					// balance out the open difference with a credit write off
					if (debitARTransaction.getWriteOff() != null) {
						ARTransaction arWriteOff = (ARTransaction) debitARTransaction.makeCopy();
						arWriteOff.setDebitCredit("C");
						arWriteOff.setRemitIdentification(at.getRemitIdentification());
						arWriteOff.setARTransactionType(debitARTransaction.getWriteOff());
						arWriteOff.setAmount(openDiff);
						arWriteOff.setOrigin(6);
						arWriteOff.setOriginalArtransaction(debitARTransaction.getOriginalArtransaction());
						arWriteOff.setARBalance(null);
						arWriteOff.setParentARTransaction(null);
						arWriteOff.setTotalAppliedAmount(0.0);
						arWriteOff.setRemitBatch(at.getRemitBatch());
						arWriteOff.setArtransactionDate(at.getArtransactionDate());
						pdARTransaction.create(arWriteOff);

						// create a cash application for this write off
						CashApplication caWriteOff = new CashApplication();
						caWriteOff.setCreditARTransaction(arWriteOff);
						caWriteOff.setDebitARTransaction(debitARTransaction);
						caWriteOff.setApplyDate(applyDateToday);
						caWriteOff.setApplyTimestamp(applyTimestampToday);
						caWriteOff.setApplySystemUserID(currentSystemUserID);
						caWriteOff.setAmount(openDiff);
						caWriteOff.setUnapplyDate(null);
						caWriteOff.setUnapplyTimestamp(null);
						caWriteOff.setUnapplySystemUserID(-1);
						caWriteOff.setUnapplied_YN(false);
						caWriteOff.setOrigin(cashApplicationOrigin);
						pdCashApplication.create(caWriteOff);
						pdARTransaction.loadInfo(debitARTransaction);
						pdARTransaction.loadInfo(arWriteOff);

					}
				}

			}
			// write off the AR items based on the Discount --> check if the
			// difference is a discount and same sign as the remittrans
			if ((at.getAmount() >= 0 && debitARTransaction.getDiscount() > 0) || (at.getAmount() < 0 && debitARTransaction.getDiscount() < 0)) {

				// copy the debit transaction
				ARTransaction arDiscount = (ARTransaction) debitARTransaction.makeCopy();
				// change the credit debit
				arDiscount.setDebitCredit("C");

				// create it as a credit transaction
				arDiscount.setARTransactionType(new ARTransactionType(typeCredit4ID));
				arDiscount.setAmount(ABSNumberUtils.round(debitARTransaction.getDiscount(), decimals));
				arDiscount.setRemitBatch(at.getRemitBatch());
				arDiscount.setARBalance(null);
				arDiscount.setParentARTransaction(null);
				arDiscount.setTotalAppliedAmount(0.0);
				arDiscount.setRemitIdentification(at.getRemitIdentification());
				pdARTransaction.create(arDiscount);

				// create a cash application for this discount
				CashApplication caDiscount = new CashApplication();
				caDiscount.setCreditARTransaction(arDiscount);
				caDiscount.setDebitARTransaction(debitARTransaction);
				caDiscount.setApplyDate(applyDateToday);
				caDiscount.setApplyTimestamp(applyTimestampToday);
				caDiscount.setApplySystemUserID(currentSystemUserID);
				caDiscount.setAmount(ABSNumberUtils.round(debitARTransaction.getDiscount(), decimals));
				caDiscount.setUnapplyDate(null);
				caDiscount.setUnapplyTimestamp(null);
				caDiscount.setUnapplySystemUserID(-1);
				caDiscount.setUnapplied_YN(false);
				caDiscount.setOrigin(cashApplicationOrigin);
				pdCashApplication.create(caDiscount);
				pdARTransaction.loadInfo(debitARTransaction);
				pdARTransaction.loadInfo(arDiscount);
			}
		}// end for

		// if there is over payment, create a debit transaction and then
		// add this one and a cash application
		if (discount) {
			ARTransaction arOverpayment = (ARTransaction) at.makeCopy();
			// change the credit debit
			arOverpayment.setDebitCredit("D");
			arOverpayment.setAmount(ABSNumberUtils.round(difference, decimals));
			// create it as a debit transaction
			arOverpayment.setARTransactionType(new ARTransactionType(typeDebit4ID));
			arOverpayment.setARBalance(null);
			arOverpayment.setTotalAppliedAmount(0.0);
			arOverpayment.setParentARTransaction(null);
			// The overpayment takes the highest invoice number among the applied debits; with no
			// debits it keeps the parent's number.
			if (debitIDs != null && !debitIDs.isEmpty()) {
				// get the latest invoicenumber
				long maxInvoiceNumber = pdARTransaction.getMaxInvNumberForDebitsInApplyCash(debitIDs);
				arOverpayment.setInvoiceNumber(maxInvoiceNumber);
			}

			try {
				pdARTransaction.create(arOverpayment);
			} catch (Exception ex) {
				// On a duplicate-index error the remit identification gets an item suffix and the
				// create is retried once. Example: "R1" becomes "R1__1", "R1__1" becomes "R1__2",
				// and none becomes "__1". A second duplicate on retry is not caught here.
				if (ex instanceof SQLException && ((SQLException) ex).getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX) {
					int itemNo = 1;
					String remitIdentif = null;
					if (arOverpayment.getRemitIdentification() != null) {
						String ri = arOverpayment.getRemitIdentification();
						if (ri.lastIndexOf("__") != -1) {
							// get the item number
							String i = ri.substring(ri.lastIndexOf("__") + 2, ri.length());
							// The text after the last "__" must be an integer, or parsing throws.
							itemNo = (new Integer(i)).intValue();
							itemNo++;
							remitIdentif = ri.substring(0, ri.lastIndexOf("__") + 2) + itemNo;
							arOverpayment.setRemitIdentification(remitIdentif);
						} else {
							ri += "__" + itemNo;
							remitIdentif = "" + ri;
							arOverpayment.setRemitIdentification(remitIdentif);
						}
					} else {
						remitIdentif = "__" + itemNo;
						arOverpayment.setRemitIdentification(remitIdentif);
					}
					pdARTransaction.create(arOverpayment);
				} else {
					// Any other failure rolls back the whole transaction before being handled,
					// including everything applied earlier in this call.
					Transaction.rollback();
					ExceptionHandlerServer.handle(ex);
				}
			}

			// create a cash application for this overpayment
			CashApplication caOverpayment = new CashApplication();
			// The parent transaction is the credit side and the new overpayment the debit side of
			// this application.
			caOverpayment.setCreditARTransaction(at);
			caOverpayment.setDebitARTransaction(arOverpayment);
			caOverpayment.setApplyDate(applyDateToday);
			caOverpayment.setApplyTimestamp(applyTimestampToday);
			caOverpayment.setApplySystemUserID(currentSystemUserID);
			caOverpayment.setAmount(ABSNumberUtils.round(difference, decimals));
			caOverpayment.setUnapplyDate(null);
			caOverpayment.setUnapplyTimestamp(null);
			caOverpayment.setUnapplySystemUserID(-1);
			caOverpayment.setUnapplied_YN(false);
			caOverpayment.setOrigin(cashApplicationOrigin);
			pdCashApplication.create(caOverpayment);

		}

	}

	/**
	 * returns a collection of invoices that can be used to create a statement
	 * for a given collection of statements
	 * 
	 * @param statements
	 *            a collection of Statements
	 * @param printStatementCutOffDateList
	 *            a list of cut off dates for those statements
	 * @return a collection of invoice headers
	 * @throws ServerArchipelException
	 */
	public ArrayList<InvoiceHeader> getInvoicesToPrintForStatement(ArrayList statements, ArrayList<Date> printStatementCutOffDateList) throws ServerArchipelException {
		List<Long> result = pdStatementLine.getInvoiceIDsToPrintForStatement(statements, printStatementCutOffDateList);
		ArrayList<InvoiceHeader> invoices = null;
		// Returns null, not an empty list, when no invoice IDs are found.
		if (result != null && (!result.isEmpty())) {
			invoices = new ArrayList<InvoiceHeader>();
			Iterator<Long> it = result.iterator();
			Long l;
			while (it.hasNext()) {
				l = it.next();
				if (l != null) {
					long invNr = l.longValue();
					InvoiceHeader h = null;
					// Invoices that cannot be loaded are left out of the result instead of failing
					// the whole statement.
					try {
						h = pdInvoiceHeader.getDocumentHeaderByNumber(invNr, 1);
					} catch (Exception ex) {
						// invoices that cannot be loaded are skipped
						h = null;
					}
					if (h != null) {
						invoices.add(h);
					}
				}
			}
		}
		return invoices;
	}

	/**
	 * reloads the soilheader and its lines, quantities are added together,
	 * also the soilheader's systemuser and timestamp are updated, allowing a
	 * new validation of this bill
	 * 
	 * @param soilHeader
	 *            the SoilHeader to reload
	 * @param countMode
	 *            an integer indicating which type of soilcounting is used
	 * @throws ServerArchipelException
	 *             if anything goes wrong during the loading process
	 */
	public void reloadSoilQuantities(SoilHeader soilHeader, int countMode) throws ServerArchipelException {
		reloadSoilQuantities(soilHeader, countMode, false);
	}

	/**
	 * reloads the soilheader and its lines, quantities are added together,
	 * also the soilheader's systemuser and timestamp are updated, allowing a
	 * new validation of this bill
	 * 
	 * @param soilHeader
	 *            the SoilHeader to reload
	 * @param countMode
	 *            an integer indicating which type of soilcounting is used
	 * @param forBagTags
	 *            true if the soilheader belongs to a bagtag, then the counted
	 *            quantity of a soil count line is reloaded even if it was not
	 *            changed
	 * @throws ServerArchipelException
	 *             if anything goes wrong during the loading process
	 * @throws NullPointerException
	 *             if soilheader is null
	 */
	public void reloadSoilQuantities(SoilHeader soilHeader, int countMode, boolean forBagTags) throws ServerArchipelException {
		SoilHeader newSoilHeader = null;
		// The stored header is reloaded fresh by ID from the matching table, based on the type of
		// the passed header.
		if (soilHeader instanceof SoilCount) {
			newSoilHeader = new SoilCount(soilHeader.getID());
			pdSoilCount.loadInfo((SoilCount) newSoilHeader);
		} else {
			newSoilHeader = new SoilTicket(soilHeader.getID());
			pdSoilTicket.loadInfo((SoilTicket) newSoilHeader);
		}

		// Stored lines are only loaded and merged when the passed header has lines of its own.
		if (soilHeader.getAllSoilLines() != null && !soilHeader.getAllSoilLines().isEmpty()) {
			if (newSoilHeader instanceof SoilCount) {
				newSoilHeader.setAllSoilLines(pdSoilCountLine.loadAll(newSoilHeader.getID()));
			} else {
				newSoilHeader.setAllSoilLines(pdSoilTicketLine.loadAll(newSoilHeader.getID()));
			}
			reloadSoilLines(newSoilHeader.getAllSoilLines(), soilHeader.getAllSoilLines(), newSoilHeader, countMode, forBagTags);
		}
		// Taking the stored timestamp and user lets the header pass the next validation against
		// the database.
		soilHeader.setTimestamp(newSoilHeader.getTimestamp());
		soilHeader.setSystemUserID(newSoilHeader.getSystemUserID());
	}

	/**
	 * reloads the quantities from newSoilLines in oldSoilLines, changes that
	 * were made to oldSoilLines after newSoilLines were loaded are respected,
	 * the changed quantities are added to the new quantities for each soil
	 * line; matched lines are removed from newSoilLines
	 * 
	 * @param newSoilLines
	 *            the new collection of SoilLines
	 * @param oldSoilLines
	 *            the old collection of SoilLines
	 * @param newSoilHeader
	 *            the SoilHeader that contains the soilLines (newSoilLines)
	 * @param countMode
	 *            1 to overwrite the counted quantities of a soil count
	 *            completely, otherwise the changes are added
	 * @param forBagTags
	 *            true if the soilheader belongs to a bagtag, then the counted
	 *            quantity of a soil count line is reloaded even if it was not
	 *            changed
	 * @throws NullPointerException
	 *             if the old lines are null
	 */
	public static void reloadSoilLines(List newSoilLines, List oldSoilLines, SoilHeader newSoilHeader, int countMode, boolean forBagTags) {
		// With no stored lines nothing is merged and the old lines are left unchanged; with stored
		// lines, oldSoilLines must not be null.
		if (newSoilLines != null && !newSoilLines.isEmpty()) {
			final int ABUSED_UNKNOWN = -999;
			final int COUNTED_UNKNOWN = -999;
			SoilLine scl = null;
			SoilLine newScl = null;
			Iterator<SoilLine> it = oldSoilLines.iterator();
			while (it.hasNext()) {
				scl = it.next();
				// ignore lines that have not been changed
				if (scl.getDbFlag() == 'U') {
					boolean found = false;
					Iterator<SoilLine> it2 = newSoilLines.iterator();
					while (it2.hasNext() && !found) {
						newScl = it2.next();
						// Lines are matched by ID only; a matched new line is removed so later old
						// lines scan a shorter list, and a new line can be matched at most once.
						found = (newScl.getID() == scl.getID());
						if (found)
							it2.remove();
					}
					// line has found its equal
					if (found) {
						scl.setSystemUserID(newScl.getSystemUserID());
						scl.setTimestamp(newScl.getTimestamp());

						if (newSoilHeader instanceof SoilCount) {
							// Count mode 1 takes the stored abused and keypad counts as they are
							// and drops local changes; any other mode tallies them and also
							// refreshes the light frame, converted, heavy soil and clean return
							// counts.
							if (countMode == 1) {
								scl.setCountAbused(newScl.getCountAbused());
								scl.setCountKeyPad(newScl.getCountKeyPad());
							} else {
								// tally the changed quantities to the changed
								// quantities that were originally loaded
								if ((scl.getAbused() != ABUSED_UNKNOWN) && (scl.getAbused() != 0)) {
									// The local change is added on top of the freshly loaded
									// count, so edits made since loading are kept; an unknown
									// marker on either side counts as 0. Example: fresh count 5,
									// local change 2, result 7.
									scl.setCountAbused((newScl.getCountAbused() != ABUSED_UNKNOWN ? newScl.getCountAbused() : 0) + (scl.getAbused() != ABUSED_UNKNOWN ? scl.getAbused() : 0));
								}
								if ((scl.getCounted() != COUNTED_UNKNOWN) && (scl.getCounted() != 0)) {
									scl.setCountKeyPad((newScl.getCountKeyPad() != COUNTED_UNKNOWN ? newScl.getCountKeyPad() : 0) + (scl.getCounted() != COUNTED_UNKNOWN ? scl.getCounted() : 0));
								} else {
									// With no local keypad change, a bag tag still takes the
									// stored keypad count, while other soil counts keep their own
									// value.
									if (forBagTags) {
										scl.setCountKeyPad(newScl.getCountKeyPad());
									}
								}
								if (scl.getCountLightFrame() != newScl.getCountLightFrame()) {
									scl.setCountLightFrame(newScl.getCountLightFrame());
								}
								if (scl.getCountConverted() != newScl.getCountConverted()) {
									scl.setCountConverted(newScl.getCountConverted());
								}
								// Heavy soil and clean return are only summed when there is a
								// local change; otherwise the old count is left untouched.
								if (scl.getHeavySoil() != 0) {
									scl.setCountHeavySoil(newScl.getCountHeavySoil() + scl.getHeavySoil());
								}
								if (scl.getCleanReturn() != 0) {
									scl.setCountCleanReturn(newScl.getCountCleanReturn() + scl.getCleanReturn());
								}
							}
						} // soilcount
						else {
							// Soil tickets always take the stored abused and keypad counts when
							// there is no local change, unlike soil counts outside bag tags.
							if ((scl.getAbused() != ABUSED_UNKNOWN) && (scl.getAbused() != 0)) {
								scl.setCountAbused((newScl.getCountAbused() != ABUSED_UNKNOWN ? newScl.getCountAbused() : 0) + (scl.getAbused() != ABUSED_UNKNOWN ? scl.getAbused() : 0));
							} else {
								scl.setCountAbused(newScl.getCountAbused());
							}
							if ((scl.getCounted() != COUNTED_UNKNOWN) && (scl.getCounted() != 0)) {
								scl.setCountKeyPad((newScl.getCountKeyPad() != COUNTED_UNKNOWN ? newScl.getCountKeyPad() : 0) + (scl.getCounted() != COUNTED_UNKNOWN ? scl.getCounted() : 0));
							} else {
								scl.setCountKeyPad(newScl.getCountKeyPad());
							}
							if (scl.getCountLightFrame() != newScl.getCountLightFrame()) {
								scl.setCountLightFrame(newScl.getCountLightFrame());
							}
							if (scl.getCountConverted() != newScl.getCountConverted()) {
								scl.setCountConverted(newScl.getCountConverted());
							}
						} // soilticket
					} // found
				} // dbflag U
			}// old soil lines

		}
	}

}

package obvatia.bl.invgen;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Periodical invoices: for each customer of the invoice frequency in the customer number range (or
 * the customers given), one invoice of the frequency for its delivery notes of the period (from
 * date to to date) not yet invoiced.
 */
@Service
@Scope("prototype")
public class InvoiceGeneratorPeriodical extends AbstractInvoiceGeneratorPeriodical {
}

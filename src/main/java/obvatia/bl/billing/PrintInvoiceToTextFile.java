package obvatia.bl.billing;

import org.springframework.stereotype.Service;

/** The text invoice of the standard layout. */
@Service
public class PrintInvoiceToTextFile extends AbstractPrintInvoiceToTextFile
{
}

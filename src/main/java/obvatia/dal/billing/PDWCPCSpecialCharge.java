package obvatia.dal.billing;

import org.springframework.stereotype.Repository;

/** The special charges of wearer cost centers' product lines; the invoice line generators hold it without reading from it. */
@Repository
public class PDWCPCSpecialCharge implements IPDWCPCSpecialCharge
{
}

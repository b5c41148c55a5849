package obvatia.bl.contract;

/**
 * Column indexes of the "contract in use by" customer list; PDContractCustomer sizes its column
 * visibility array by the number of fields here, so there is one constant per index.
 */
public interface IContractInUseByColumns
{
	/**
	 * Values must run from 0 with no gaps. An array sized by the 45 fields has slots 0 to 44 only.
	 */
	int CONTRACT_CODE = 0;
	int CONTRACT_DESCRIPTION = 1;
	int CUSTOMER_NUMBER = 2;
	int CUSTOMER_NAME = 3;
	int START_DATE = 4;
	int END_DATE = 5;
	int ACCOUNT_MANAGER = 6;
	int SYSTEM_USER = 7;
	int TIMESTAMP = 8;
	int USE_MASTER_ACCOUNT = 9;
	int MASTER_ACCOUNT_NUMBER = 10;
	int DEFAULT_BU_DESCRIPTION = 11;
	int DEFAULT_BU_CODE = 12;
	int STREET = 13;
	int ZIP_CODE = 14;
	int CITY = 15;
	int PURCHASE_ORDER_NUMBER = 16;
	int PURCHASE_ORDER_VALUE = 17;
	int PO_START_DATE = 18;
	int MASTER_ACCOUNT_CUSTOMER_NUMBER = 19;
	int MASTER_ACCOUNT_NAME = 20;
	int DATE_ACTIVE = 21;
	int DATE_INACTIVE = 22;
	int SALES_AREA = 23;
	int SIC_CODE = 24;
	int LEGACY_CUSTOMER_NUMBER = 25;
	int CHAIN = 26;
	int PREP_CHARGE_PRICE = 27;
	int INVOICE_FREQUENCY = 28;
	int MINIMUM_INVOICE_AMOUNT = 29;
	int SEND_STATEMENT = 30;
	int STATEMENT_FREQUENCY = 31;
	int ATTACH_INVOICE_COPIES = 32;
	int STATEMENT_PER_CUSTOMER = 33;
	int INVOICE_COMMENT = 34;
	int STATEMENT_COMMENT = 35;
	int PAYMENT_TERMS = 36;
	int FINANCE_CHARGE_DAYS = 37;
	int FINANCE_CHARGE_PUT_ON = 38;
	int SEND_STATEMENT_BY_EMAIL = 39;
	int EXPIRATION_DATE = 40;
	int GARMENT_INSURANCE = 41;
	int CUSTOM_GARMENT_CHARGE = 42;
	/**
	 * Sits near the end rather than beside CONTRACT_CODE. Moving it would shift every index after
	 * 42.
	 */
	int CONTRACT_ID = 43;
	int INSTALL_DATE = 44;
}

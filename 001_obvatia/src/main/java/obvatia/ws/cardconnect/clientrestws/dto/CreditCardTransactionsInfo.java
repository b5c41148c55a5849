package obvatia.ws.cardconnect.clientrestws.dto;

/** Credit card transactions of one CardConnect batch. */
public class CreditCardTransactionsInfo
{
}

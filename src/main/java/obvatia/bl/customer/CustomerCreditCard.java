package obvatia.bl.customer;

import java.sql.Date;
import java.time.LocalDate;
import obvatia.bl.PersistentObject;

/**
 * A customer's payment card as the card gateway knows it: its token, masked number, expiry and swipe data.
 */
public class CustomerCreditCard extends PersistentObject
{
	private Customer customer;
	private CardType cardType;
	private String token;
	/**
	 * Token expiry is held apart from the card's own expiry month and year.
	 */
	private Date tokenExpiryDate;
	private String maskedCardNumber;
	/**
	 * The month is expected in 1 to 12; the year may have two or four digits, see
	 * getCardExpiryDate.
	 */
	private int cardExpiryMonth;
	private int cardExpiryYear;
	private String dataString1;
	private int lengthString1;
	private String encryptedString1;
	private String ksn;
	private Date tokenCreateDate;

	public CustomerCreditCard()
	{
		super();
	}

	public CustomerCreditCard(long id)
	{
		super(id);
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public CardType getCardType()
	{
		return cardType;
	}

	public void setCardType(CardType cardType)
	{
		this.cardType = cardType;
	}

	public String getToken()
	{
		return token;
	}

	public void setToken(String token)
	{
		this.token = token;
	}

	public Date getTokenExpiryDate()
	{
		return tokenExpiryDate;
	}

	public void setTokenExpiryDate(Date tokenExpiryDate)
	{
		this.tokenExpiryDate = tokenExpiryDate;
	}

	public String getMaskedCardNumber()
	{
		return maskedCardNumber;
	}

	public void setMaskedCardNumber(String maskedCardNumber)
	{
		this.maskedCardNumber = maskedCardNumber;
	}

	public int getCardExpiryMonth()
	{
		return cardExpiryMonth;
	}

	public void setCardExpiryMonth(int cardExpiryMonth)
	{
		this.cardExpiryMonth = cardExpiryMonth;
	}

	public int getCardExpiryYear()
	{
		return cardExpiryYear;
	}

	public void setCardExpiryYear(int cardExpiryYear)
	{
		this.cardExpiryYear = cardExpiryYear;
	}

	public String getDataString1()
	{
		return dataString1;
	}

	public void setDataString1(String dataString1)
	{
		this.dataString1 = dataString1;
	}

	public int getLengthString1()
	{
		return lengthString1;
	}

	public void setLengthString1(int lengthString1)
	{
		this.lengthString1 = lengthString1;
	}

	public String getEncryptedString1()
	{
		return encryptedString1;
	}

	public void setEncryptedString1(String encryptedString1)
	{
		this.encryptedString1 = encryptedString1;
	}

	public String getKsn()
	{
		return ksn;
	}

	public void setKsn(String ksn)
	{
		this.ksn = ksn;
	}

	public Date getTokenCreateDate()
	{
		return tokenCreateDate;
	}

	public void setTokenCreateDate(Date tokenCreateDate)
	{
		this.tokenCreateDate = tokenCreateDate;
	}

	/**
	 * The last day of the card's expiry month.
	 */
	public LocalDate getCardExpiryDate()
	{
		// A year below 100 is read as 20xx: month 2 and year 24 give 2024-02-01, then 2024-02-29.
		// A month outside 1 to 12, including the unset 0, makes LocalDate.of throw
		// DateTimeException.
		LocalDate first = LocalDate.of(cardExpiryYear < 100 ? 2000 + cardExpiryYear : cardExpiryYear, cardExpiryMonth, 1);
		// The three business units are set independently; any may be null and nothing here stops
		// two naming the same unit.
		return first.withDayOfMonth(first.lengthOfMonth());
	}

	/**
	 * Card brands with the title the gateway gives them and the code stored for them: American
	 * Express, paid through its own store and terminal ids, and the MasterCard and Visa cards paid
	 * through the general ones (payment reference RECURMCV).
	 */
	public enum CardType
	{
		/**
		 * Reordering the constants changes their ordinals, and changing a code changes the value
		 * getCode returns.
		 */
		AMERICANEXPRESS("American Express", "AMEX"),
		MASTERCARD("MasterCard", "MC"),
		VISA("Visa", "VISA");

		private final String title;
		private final String code;

		CardType(String title, String code)
		{
			this.title = title;
			this.code = code;
		}

		public String getTitle()
		{
			return title;
		}

		public String getCode()
		{
			return code;
		}
	}
}

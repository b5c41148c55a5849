/* Stand-in for outside code that cannot be had here: a generated type of the FreedomPay Freeway card gateway web service, with the members the program calls only. */
package com.freedompay.types;

public class TokenInformation
{
	private String token;

	public String getToken()
	{
		return token;
	}

	public void setToken(String token)
	{
		this.token = token;
	}

	private String newToken;

	public String getNewToken()
	{
		return newToken;
	}

	public void setNewToken(String newToken)
	{
		this.newToken = newToken;
	}

	private String accountNumberMasked;

	public String getAccountNumberMasked()
	{
		return accountNumberMasked;
	}

	public void setAccountNumberMasked(String accountNumberMasked)
	{
		this.accountNumberMasked = accountNumberMasked;
	}

	private String cardExpirationMonth;

	public String getCardExpirationMonth()
	{
		return cardExpirationMonth;
	}

	public void setCardExpirationMonth(String cardExpirationMonth)
	{
		this.cardExpirationMonth = cardExpirationMonth;
	}

	private String cardExpirationYear;

	public String getCardExpirationYear()
	{
		return cardExpirationYear;
	}

	public void setCardExpirationYear(String cardExpirationYear)
	{
		this.cardExpirationYear = cardExpirationYear;
	}

	private String tokenExpiration;

	public String getTokenExpiration()
	{
		return tokenExpiration;
	}

	public void setTokenExpiration(String tokenExpiration)
	{
		this.tokenExpiration = tokenExpiration;
	}
}

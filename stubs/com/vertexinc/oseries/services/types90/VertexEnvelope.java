/* Stand-in for outside code that cannot be had here: a generated type of the Vertex O Series tax web service (types90), with the members the program calls only. */
package com.vertexinc.oseries.services.types90;

/** The message of the tax service: the login and a quotation request, or the quotation response. */
public class VertexEnvelope
{
	private LoginType login;
	private QuotationRequestType quotationRequest;
	private QuotationResponseType quotationResponse;

	public LoginType getLogin()
	{
		return login;
	}

	public void setLogin(LoginType login)
	{
		this.login = login;
	}

	public QuotationRequestType getQuotationRequest()
	{
		return quotationRequest;
	}

	public void setQuotationRequest(QuotationRequestType quotationRequest)
	{
		this.quotationRequest = quotationRequest;
	}

	public QuotationResponseType getQuotationResponse()
	{
		return quotationResponse;
	}

	public void setQuotationResponse(QuotationResponseType quotationResponse)
	{
		this.quotationResponse = quotationResponse;
	}
}

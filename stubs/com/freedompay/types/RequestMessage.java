/* Stand-in for outside code that cannot be had here: a generated type of the FreedomPay Freeway card gateway web service, with the members the program calls only. */
package com.freedompay.types;

public class RequestMessage
{
	private String storeId;

	public String getStoreId()
	{
		return storeId;
	}

	public void setStoreId(String storeId)
	{
		this.storeId = storeId;
	}

	private String terminalId;

	public String getTerminalId()
	{
		return terminalId;
	}

	public void setTerminalId(String terminalId)
	{
		this.terminalId = terminalId;
	}

	private String merchantReferenceCode;

	public String getMerchantReferenceCode()
	{
		return merchantReferenceCode;
	}

	public void setMerchantReferenceCode(String merchantReferenceCode)
	{
		this.merchantReferenceCode = merchantReferenceCode;
	}

	private BillTo billTo;

	public BillTo getBillTo()
	{
		return billTo;
	}

	public void setBillTo(BillTo billTo)
	{
		this.billTo = billTo;
	}

	private ShipTo shipTo;

	public ShipTo getShipTo()
	{
		return shipTo;
	}

	public void setShipTo(ShipTo shipTo)
	{
		this.shipTo = shipTo;
	}

	private ShipFrom shipFrom;

	public ShipFrom getShipFrom()
	{
		return shipFrom;
	}

	public void setShipFrom(ShipFrom shipFrom)
	{
		this.shipFrom = shipFrom;
	}

	private Card card;

	public Card getCard()
	{
		return card;
	}

	public void setCard(Card card)
	{
		this.card = card;
	}

	private Pos pos;

	public Pos getPos()
	{
		return pos;
	}

	public void setPos(Pos pos)
	{
		this.pos = pos;
	}

	private CCAuthService ccAuthService;

	public CCAuthService getCcAuthService()
	{
		return ccAuthService;
	}

	public void setCcAuthService(CCAuthService ccAuthService)
	{
		this.ccAuthService = ccAuthService;
	}

	private CCCaptureService ccCaptureService;

	public CCCaptureService getCcCaptureService()
	{
		return ccCaptureService;
	}

	public void setCcCaptureService(CCCaptureService ccCaptureService)
	{
		this.ccCaptureService = ccCaptureService;
	}

	private TokenCreateService tokenCreateService;

	public TokenCreateService getTokenCreateService()
	{
		return tokenCreateService;
	}

	public void setTokenCreateService(TokenCreateService tokenCreateService)
	{
		this.tokenCreateService = tokenCreateService;
	}

	private ClientMetadata clientMetadata;

	public ClientMetadata getClientMetadata()
	{
		return clientMetadata;
	}

	public void setClientMetadata(ClientMetadata clientMetadata)
	{
		this.clientMetadata = clientMetadata;
	}

	private InvoiceHeader invoiceHeader;

	public InvoiceHeader getInvoiceHeader()
	{
		return invoiceHeader;
	}

	public void setInvoiceHeader(InvoiceHeader invoiceHeader)
	{
		this.invoiceHeader = invoiceHeader;
	}

	private ArrayOfItem items;

	public ArrayOfItem getItems()
	{
		return items;
	}

	public void setItems(ArrayOfItem items)
	{
		this.items = items;
	}

	private PurchaseTotals purchaseTotals;

	public PurchaseTotals getPurchaseTotals()
	{
		return purchaseTotals;
	}

	public void setPurchaseTotals(PurchaseTotals purchaseTotals)
	{
		this.purchaseTotals = purchaseTotals;
	}
}

package obvatia.stubs.ws;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.vertexinc.oseries.services.types90.CustomerType;
import com.vertexinc.oseries.services.types90.Jurisdiction;
import com.vertexinc.oseries.services.types90.JurisdictionLevelCodeType;
import com.vertexinc.oseries.services.types90.LineItemQSIType;
import com.vertexinc.oseries.services.types90.LineItemQSOType;
import com.vertexinc.oseries.services.types90.LocationType;
import com.vertexinc.oseries.services.types90.QuotationRequestType;
import com.vertexinc.oseries.services.types90.QuotationResponseType;
import com.vertexinc.oseries.services.types90.TaxesType;
import com.vertexinc.oseries.services.types90.VertexEnvelope;

/**
 * Stand-in for the Vertex O Series tax web service, which cannot be had here. It answers a
 * quotation plainly: each request line is taxed at the rates set for the main division (state,
 * province) of the customer's destination, one tax per jurisdiction level, calculated tax =
 * extended price x rate, rounded half up to cents. A division with no rates set gets no tax. A
 * request without a login trusted id is refused (IllegalArgumentException), as the service does.
 */
public final class VertexTaxServiceStandIn
{
	/** per main division: the rate of each jurisdiction level */
	private static final Map<String, Map<JurisdictionLevelCodeType, BigDecimal>> ratesByDivision = new ConcurrentHashMap<>();

	private VertexTaxServiceStandIn()
	{
	}

	/** Sets the rate (e.g. 0.06) of a jurisdiction level in a main division. */
	public static void setRate(String mainDivision, JurisdictionLevelCodeType level, BigDecimal rate)
	{
		ratesByDivision.computeIfAbsent(key(mainDivision), k -> new ConcurrentHashMap<>()).put(level, rate);
	}

	/** Forgets all rates. */
	public static void clearRates()
	{
		ratesByDivision.clear();
	}

	/** The quotation response to the envelope's request. */
	public static QuotationResponseType calculateTax(VertexEnvelope envelope)
	{
		if (envelope == null || envelope.getLogin() == null || envelope.getLogin().getTrustedId() == null || envelope.getLogin().getTrustedId().isEmpty())
			throw new IllegalArgumentException("Login failed: no trusted id");
		QuotationRequestType request = envelope.getQuotationRequest();
		if (request == null)
			throw new IllegalArgumentException("No quotation request");
		CustomerType customer = request.getCustomer();
		LocationType destination = customer != null ? customer.getDestination() : null;
		Map<JurisdictionLevelCodeType, BigDecimal> rates = destination != null ? ratesByDivision.get(key(destination.getMainDivision())) : null;

		QuotationResponseType response = new QuotationResponseType();
		response.setDocumentNumber(request.getDocumentNumber());
		response.setCustomer(customer);
		BigDecimal documentTax = BigDecimal.ZERO;
		for (LineItemQSIType requestLine : request.getLineItem())
		{
			LineItemQSOType line = new LineItemQSOType();
			line.setLineItemNumber(requestLine.getLineItemNumber());
			BigDecimal price = requestLine.getExtendedPrice() != null ? requestLine.getExtendedPrice() : BigDecimal.ZERO;
			line.setExtendedPrice(price);
			BigDecimal lineTax = BigDecimal.ZERO;
			if (rates != null)
			{
				List<JurisdictionLevelCodeType> levels = new ArrayList<>(rates.keySet());
				levels.sort(null);
				for (JurisdictionLevelCodeType level : levels)
				{
					BigDecimal rate = rates.get(level);
					TaxesType tax = new TaxesType();
					Jurisdiction jurisdiction = new Jurisdiction();
					jurisdiction.setJurisdictionLevel(level);
					jurisdiction.setValue(destination.getMainDivision());
					tax.setJurisdiction(jurisdiction);
					tax.setEffectiveRate(rate);
					tax.setCalculatedTax(price.multiply(rate).setScale(2, RoundingMode.HALF_UP));
					line.getTaxes().add(tax);
					lineTax = lineTax.add(tax.getCalculatedTax());
				}
			}
			line.setTotalTax(lineTax);
			response.getLineItem().add(line);
			documentTax = documentTax.add(lineTax);
		}
		response.setTotalTax(documentTax);
		envelope.setQuotationResponse(response);
		return response;
	}

	private static String key(String mainDivision)
	{
		return mainDivision == null ? "" : mainDivision.trim().toUpperCase();
	}
}

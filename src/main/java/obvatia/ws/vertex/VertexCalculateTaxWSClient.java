package obvatia.ws.vertex;

import javax.xml.ws.WebServiceException;

import com.vertexinc.oseries.services.types90.QuotationResponseType;
import com.vertexinc.oseries.services.types90.VertexEnvelope;

import obvatia.bl.Main;
import obvatia.dto.ws.freedompay.LoggingDataDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.stubs.ws.VertexTaxServiceStandIn;
import obvatia.ws.util.SOAPLoggingHandler;

/**
 * Client of the Vertex O Series tax service (quotation). The service cannot be had here: the call
 * goes to its stand-in (stubs/). Request and response are written to the web service log; a
 * refused request reaches the caller as WebServiceException.
 */
public class VertexCalculateTaxWSClient
{
	public QuotationResponseType getQuotationResponse(LoggingDataDTO loggingDataDTO, VertexEnvelope envelope) throws ServerArchipelException
	{
		// The handler is prototype-scoped, so this call gets its own instance and the logging data
		// set here is not shared.
		SOAPLoggingHandler soapLoggingHandler = Main.getBean(SOAPLoggingHandler.class);
		soapLoggingHandler.setLoggingDataDTO(loggingDataDTO);
		// A request without a quotation is logged as 0 lines.
		int lines = envelope.getQuotationRequest() != null ? envelope.getQuotationRequest().getLineItem().size() : 0;
		soapLoggingHandler.writeToWebServiceLog("REQUEST", "OK", "quotation with " + lines + " lines");
		QuotationResponseType response;
		try
		{
			response = VertexTaxServiceStandIn.calculateTax(envelope);
		}
		catch (IllegalArgumentException e)
		{
			// A refused request ends here as WebServiceException, so only the REQUEST entry is
			// written for it.
			throw new WebServiceException(e.getMessage(), e);
		}
		soapLoggingHandler.writeToWebServiceLog("RESPONSE", "OK", "total tax " + response.getTotalTax());
		return response;
	}
}

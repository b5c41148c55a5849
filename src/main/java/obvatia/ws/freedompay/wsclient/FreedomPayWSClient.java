package obvatia.ws.freedompay.wsclient;

import java.net.MalformedURLException;
import java.net.URL;

import com.freedompay.types.ReplyMessage;
import com.freedompay.types.RequestMessage;

import obvatia.bl.Main;
import obvatia.dto.ws.freedompay.LoggingDataDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.stubs.ws.FreedomPayGatewayStandIn;
import obvatia.ws.util.SOAPLoggingHandler;

/**
 * Client of the FreedomPay Freeway gateway at the host of setting CREDITCARDHOST. The gateway
 * itself cannot be had here: the call goes to its stand-in (stubs/). Request and reply are written
 * to the web service log.
 */
public class FreedomPayWSClient
{
	public static final String SETTING_HOST = "CREDITCARDHOST";

	/** Submits the request; a host setting that is no URL throws MalformedURLException. */
	public ReplyMessage callFreewayService(RequestMessage requestMessage, LoggingDataDTO loggingDataDTO) throws ServerArchipelException, MalformedURLException
	{
		// Read before anything is logged, so a host setting that is no URL fails with nothing
		// written to the log.
		URL url = new URL(Main.getBean(SystemSettingsAndModulesMgr.class).getStringSettingValue(SETTING_HOST));
		SOAPLoggingHandler soapLoggingHandler = Main.getBean(SOAPLoggingHandler.class);
		// Set before the writes, so both log lines carry this call's logging data.
		soapLoggingHandler.setLoggingDataDTO(loggingDataDTO);
		soapLoggingHandler.writeToWebServiceLog("REQUEST", "OK", url + " merchant reference " + requestMessage.getMerchantReferenceCode());
		// The host URL is only written to the log; submit is given the request alone.
		ReplyMessage reply = FreedomPayGatewayStandIn.submit(requestMessage);
		// Only the reply's decision and reason code are logged, not the full message.
		soapLoggingHandler.writeToWebServiceLog("RESPONSE", "OK", "decision " + reply.getDecision() + " reason code " + reply.getReasonCode());
		return reply;
	}
}

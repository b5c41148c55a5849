package obvatia.ws.util;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import obvatia.bl.customer.WebServiceLog;
import obvatia.dal.customer.IPDWebServiceLog;
import obvatia.dto.ws.freedompay.LoggingDataDTO;
import obvatia.exceptions.ServerArchipelException;

/**
 * Writes the calls of outside web services (and their failures) to the web service log, under the
 * transaction of the call's logging data. One instance per use (prototype), since it holds that data.
 */
@Component
@Scope("prototype")
public class SOAPLoggingHandler
{
	private static final Logger logger = Logger.getLogger(SOAPLoggingHandler.class);
	private static final int MAX_MESSAGE = 4000;

	private IPDWebServiceLog pdWebServiceLog;
	private LoggingDataDTO loggingDataDTO;

	public LoggingDataDTO getLoggingDataDTO()
	{
		return loggingDataDTO;
	}

	public void setLoggingDataDTO(LoggingDataDTO loggingDataDTO)
	{
		this.loggingDataDTO = loggingDataDTO;
	}

	/**
	 * Logs one message of a call: transactionType (REQUEST, RESPONSE, ...) and status (OK, ERROR,
	 * ...); the entry is keyed by the call's transaction id.
	 */
	public void writeToWebServiceLog(String transactionType, String status, String message) throws ServerArchipelException
	{
		String text = describe(transactionType, message);
		// Only status "ERROR" logs at error level. Every other status, null included, logs at
		// info.
		if ("ERROR".equals(status))
			logger.error(text);
		else
			logger.info(text);
		// Without the web service log DAO, the message goes only to log4j.
		if (pdWebServiceLog == null)
			return;
		WebServiceLog webServiceLog = new WebServiceLog();
		// Without logging data the entry has no code. Otherwise the transaction id is stored as
		// text.
		webServiceLog.setCode(loggingDataDTO != null ? String.valueOf(loggingDataDTO.getTransactionID()) : null);
		webServiceLog.setReturnCode(status);
		// Only the stored copy is cut to 4000 characters. A 4100-character text keeps its first
		// 4000, and the log4j line above keeps it whole.
		webServiceLog.setMessage(text.length() > MAX_MESSAGE ? text.substring(0, MAX_MESSAGE) : text);
		pdWebServiceLog.create(webServiceLog);
	}

	private String describe(String transactionType, String message)
	{
		// A null type starts the text empty. A null message is appended as "null".
		StringBuilder sb = new StringBuilder(transactionType == null ? "" : transactionType);
		if (loggingDataDTO != null)
		{
			sb.append(" ").append(loggingDataDTO.getFunction());
			sb.append(" transaction ").append(loggingDataDTO.getTransactionID());
			sb.append(" customer ").append(loggingDataDTO.getBillToCustomerNumber());
			sb.append(" user ").append(loggingDataDTO.getUsername());
		}
		sb.append(": ").append(message);
		return sb.toString();
	}
}

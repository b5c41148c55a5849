package obvatia.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import obvatia.bl.applicationaccess.DTOEmail;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.server.SystemSettingsAndModulesMgr;

/** Mail settings of the session's plant and the e-mail address of a system user, for mails sent by the server. */
@Component
public class ABSEmailUtil
{
	private static final String SQL_USER_EMAIL = "select E.EMAIL from SYSTEMUSER SU, EMPLOYEE E where SU.EMPLOYEE_ID = E.EMPLOYEE_ID and SU.SYSTEMUSER_ID = ?";

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * The plant's mail settings (SMTPSERVERNAME, MAILUSERNAME, MAILUSERPASSWORD, MAILPORT must be
	 * set, EMAILVIASECURESMTPS switches STARTTLS) with a mail sender, and as recipient the e-mail
	 * address of the system user's employee (null when there is none).
	 */
	public DTOEmail emailSettingValidations(Session session, long sysUserID) throws ServerArchipelException
	{
		// The plant of the current business unit comes first; without a business unit or its
		// plant, the session's current plant is used.
		long plantID = session.getCurrentBusinessUnit() != null && session.getCurrentBusinessUnit().getPlant() != null
				? session.getCurrentBusinessUnit().getPlant().getID() : session.getCurrentPlantID();
		DTOEmail dto = new DTOEmail();
		dto.setSmtpServerName(requiredSetting(plantID, "SMTPSERVERNAME"));
		dto.setMailUserName(requiredSetting(plantID, "MAILUSERNAME"));
		dto.setMailUserPass(requiredSetting(plantID, "MAILUSERPASSWORD"));
		// A port of 0 counts as not set, so the port is required like the three text settings.
		dto.setMailPort(systemSettingsAndModulesMgr.getIntSettingValue(plantID, "MAILPORT"));
		if ( dto.getMailPort() == 0 )
			throw notDefined("MAILPORT", plantID);
		dto.setEmailViaSecureSMTPs(systemSettingsAndModulesMgr.getBooleanSettingValue(plantID, "EMAILVIASECURESMTPS"));
		// The sender gets the values just checked, so it and the DTO always agree.
		MailSender mailSender = new MailSender();
		mailSender.setSmtpServer(dto.getSmtpServerName());
		mailSender.setMailPort(dto.getMailPort());
		mailSender.setUserName(dto.getMailUserName());
		mailSender.setPassword(dto.getMailUserPass());
		mailSender.setUseSTARTTLS(dto.isEmailViaSecureSMTPs());
		dto.setMailSender(mailSender);
		// This may be null; the caller must then give a recipient of its own.
		dto.setMailTo(getUserEmailAddress(sysUserID));
		return dto;
	}

	/** The addresses of a list separated by ';' or ',' (blanks left out); an empty array for null. */
	public String[] getEmailAddresses(String addresses)
	{
		// Both separators may be mixed and repeated: "a@x; ,b@y" gives "a@x" and "b@y".
		List<String> list = new ArrayList<>();
		if ( addresses != null )
			for ( String address : addresses.split("[;,]") )
				if ( !address.trim().isEmpty() )
					list.add(address.trim());
		return list.toArray(new String[0]);
	}

	/** The e-mail address of the system user's employee; null when the user, the employee or the address is missing. */
	public String getUserEmailAddress(long sysUserID) throws ServerArchipelException
	{
		// Ids of 0 and below are no users, and no query is run for them.
		if ( sysUserID <= 0 )
			return null;
		// The connection belongs to the transaction; only the result set and statement are closed
		// here.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = con.prepareStatement(SQL_USER_EMAIL);
			stmt.setLong(1, sysUserID);
			rs = stmt.executeQuery();
			// Only the first row is read.
			if ( rs.next() )
			{
				String email = rs.getString(1);
				return email == null || email.trim().isEmpty() ? null : email.trim();
			}
		}
		catch (SQLException e)
		{
			// If the handler returns, the method returns null.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	private String requiredSetting(long plantID, String code) throws ServerArchipelException
	{
		String value = systemSettingsAndModulesMgr.getStringSettingValue(plantID, code);
		// Only null and the empty string count as missing; a value of blanks is taken as it is.
		if ( value == null || value.isEmpty() )
			throw notDefined(code, plantID);
		return value;
	}

	private static ServerArchipelException notDefined(String code, long plantID)
	{
		return new ServerArchipelException("System setting " + code + " for plant " + plantID + " is not defined");
	}
}

package obvatia.bl.session;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.springframework.stereotype.Service;

import obvatia.bl.Main;

/**
 * Where this server runs: the host's name and the port the settings file gives (ServerPort).
 */
@Service
public class AppServerConfig
{
	public String getHostNameUpperCase()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName().toUpperCase();
		}
		catch ( UnknownHostException e)
		{
			// A host that cannot be resolved falls back to the loopback name, so the method never
			// throws.
			return InetAddress.getLoopbackAddress().getHostName().toUpperCase();
		}
	}

	/** the server's port, -1 when the settings file gives none */
	public int getPortNumber()
	{
		String port = Main.getSettings().getProperty("ServerPort");
		// Blanks are trimmed: " 8080 " gives 8080; any other text throws NumberFormatException.
		return port == null || port.trim().isEmpty() ? -1 : Integer.parseInt(port.trim());
	}
}

package obvatia.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A writer of a text file in UTF-8, whatever the platform's default encoding.
 */
public class FileEncodingWriter extends FileWriter
{
	public FileEncodingWriter(File file) throws IOException
	{
		// The file is replaced, not appended to, and created when missing.
		super(file, StandardCharsets.UTF_8);
	}
}

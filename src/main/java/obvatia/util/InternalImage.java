package obvatia.util;

import java.io.Serializable;

/**
 * An image (signature, photo) as stored in the database: its bytes and their number.
 */
public class InternalImage implements Serializable
{
	private static final long serialVersionUID = 1L;

	private byte[] internalImageData;
	/**
	 * The size is set apart from the data; nothing here keeps it equal to the array's length.
	 */
	private int internalImageSize;

	public byte[] getInternalImageData()
	{
		return internalImageData;
	}

	public void setInternalImageData(byte[] internalImageData)
	{
		// The array is kept as given, not copied, so later changes to it show here.
		this.internalImageData = internalImageData;
	}

	public int getInternalImageSize()
	{
		return internalImageSize;
	}

	public void setInternalImageSize(int internalImageSize)
	{
		this.internalImageSize = internalImageSize;
	}
}

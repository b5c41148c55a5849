package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/** A document attached to a product (PRODUCTINFO), by document type. */
public class ProductInfo extends PersistentObject
{
	private int documentType;
	private String fileName;

	public ProductInfo()
	{
	}

	public ProductInfo(long id)
	{
		super(id);
	}

	public int getDocumentType()
	{
		return documentType;
	}

	public void setDocumentType(int documentType)
	{
		this.documentType = documentType;
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	/**
	 * getInfo returns the stored array itself, not a copy, so a caller that changes it changes
	 * this object.
	 */
	private byte[] info;

	/** The document's content, kept in the product's blob slot of its document type. */
	public byte[] getInfo()
	{
		return info;
	}

	public void setInfo(byte[] info)
	{
		this.info = info;
	}
}

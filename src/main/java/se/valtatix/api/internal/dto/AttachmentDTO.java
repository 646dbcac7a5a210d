package se.valtatix.api.internal.dto;

import java.io.Serializable;

/**
 * A chat attachment. The file data itself is fetched by uuid through AttachmentResource.
 */
public class AttachmentDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uuid;
	private String fileName;
	/**
	 * Size of the file in bytes.
	 */
	private int fileSize;
	/**
	 * A small preview image, or null when the file has none.
	 */
	private byte[] previewData;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public byte[] getPreviewData() {
		return previewData;
	}

	public void setPreviewData(byte[] previewData) {
		this.previewData = previewData;
	}
}

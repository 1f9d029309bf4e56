/*
 * Describes one resource file reported by an update check: its name, where to download it, and
 * whether it is missing.
 */
package com.velvalia.hcicloudsdk.common;

/**
 * 检查更新结果项
 * 
 */
public class CheckUpdateResultItem {

	/** 资源文件名称*/
	private String fileName;
	/** 下载地址 */
	private String downloadUrl;
	/** 是否为缺失的文件*/
	private boolean missingFile;
	
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getDownloadUrl() {
		return downloadUrl;
	}
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
	public boolean isMissingFile() {
		return missingFile;
	}
	/**
	 * This setter's name differs from the isMissingFile getter; the flag stays false until it is
	 * set.
	 */
	public void setIsMissingFile(boolean isMissingFile) {
		this.missingFile = isMissingFile;
	}
}

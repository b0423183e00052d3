package com.dramerel.elephant.common;

/**
 * What CommonUtil.downloadFile got: the body and the name from Content-Disposition. Both stay null
 * when the download failed.
 */
public class DownloadFileResult {
    private byte[] fileBytes;
    private String fileName;

    public byte[] getFileBytes() {
        return fileBytes;
    }

    public void setFileBytes(byte[] fileBytes) {
        this.fileBytes = fileBytes;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}

package com.zalrebex.zangi.core.model.sms;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A file message's info, stored as the message's msgInfo JSON ({"fileName", "fileType",
 * "fileSize"}); filePath is the local file when the info is built from one.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZangiFileInfo {
    /**
     * Empty defaults mean a name or type left out of the JSON reads as "" rather than null.
     */
    private String fileName = "";
    private String fileType = "";
    private long fileSize;
    /**
     * Ignored on the field, getter and setter, so the local path is never written to or read from
     * msgInfo.
     */
    @JsonIgnore
    private String filePath;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    @JsonIgnore
    public String getFilePath() {
        return filePath;
    }

    @JsonIgnore
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * The name with its extension, e.g. "report" and "pdf" give "report.pdf".
     */
    @JsonIgnore
    public String getFullFileName() {
        // A null or empty type gives the bare name with no trailing dot: "notes" stays "notes".
        if (fileType == null || fileType.isEmpty()) {
            return fileName;
        }
        return fileName + "." + fileType;
    }
}

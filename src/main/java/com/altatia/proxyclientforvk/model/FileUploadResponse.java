/*
 * Holds the file string returned by an upload, read through getFile.
 */
package com.altatia.proxyclientforvk.model;

public class FileUploadResponse {
    private String file;
    public String getFile() {
        return file;
    }
}

/*
 * Stand-in for the CLI framework library that the client extends (its maker's own library, served by
 * no registry): what is known of the remote server.
 */
package org.swift.common.cli;

public class ServerInfo {
    private String product;
    private String version;
    private String platformVersion;
    private Boolean productIsLicensed;
    private String build;
    private String buildDate;
    private String baseUrl;
    private boolean connectorAvailable;
    private String connectorVersion;
    private String licenseMessage;
    private String title;
    private String time;
    private long responseTime;

    /**
     * Without a licensed product the licence message says so; it never grants a licence.
     */
    public void checkAndSetLicenseMessage(String server, CliClient client) {
        if (!getLicenseStatus()) {
            licenseMessage = "Not licensed" + (server == null ? "" : " on " + server) + ".";
        }
    }

    public boolean getLicenseStatus() {
        return Boolean.TRUE.equals(productIsLicensed);
    }

    public void setProduct(String product) { this.product = product; }
    public void setVersion(String version) { this.version = version; }
    public void setPlatformVersion(String platformVersion) { this.platformVersion = platformVersion; }
    public void setProductIsLicensed(Boolean productIsLicensed) { this.productIsLicensed = productIsLicensed; }
    public void setBuild(String build) { this.build = build; }
    public void setBuildDate(String buildDate) { this.buildDate = buildDate; }
    public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }
    public boolean getConnectorAvailable() { return connectorAvailable; }
    public void setConnectorAvailable(boolean connectorAvailable) { this.connectorAvailable = connectorAvailable; }
    public String getConnectorVersion() { return connectorVersion; }
    public void setConnectorVersion(String connectorVersion) { this.connectorVersion = connectorVersion; }
    public String getLicenseMessage() { return licenseMessage; }
    public void setLicenseMessage(String licenseMessage) { this.licenseMessage = licenseMessage; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }
    public void setResponseTime(long responseTime) { this.responseTime = responseTime; }
}

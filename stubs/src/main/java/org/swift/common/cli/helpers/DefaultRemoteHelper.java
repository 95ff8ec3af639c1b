/*
 * Stand-in for the CLI framework library that the client extends (its maker's own library, served by
 * no registry): REST requests to the client's server, keeping the last response.
 */
package org.swift.common.cli.helpers;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.DefaultRemoteClient;

public class DefaultRemoteHelper {

    public enum RequestType { GET, POST, PUT, DELETE }

    public enum RequestContentType { JSON }

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    protected DefaultRemoteClient client;
    protected int responseCode;
    protected String responseData = "";
    protected String responseUrl;

    public DefaultRemoteHelper(DefaultRemoteClient client) {
        this.client = client;
    }

    public String getStandardRequest(String url) {
        return client.getServer() + client.getDefaultServiceExtension() + url;
    }

    /**
     * Send a request to the server, the parameters URL-encoded in the query.
     */
    public void restRequest(RequestType type, RequestContentType contentType, String url, Map<String, String> parameterMap,
            String postData) throws CliClient.ClientException, CliClient.RemoteRestException {
        String query = parameterMap == null ? "" : StringUtils.removeStart(CliUtils.generateParameterString(parameterMap, true), "?");
        restRequest(type, contentType, getStandardRequest(url), query, postData);
    }

    /**
     * Send a request to a full URL with a query string.
     */
    public void restRequest(RequestType type, RequestContentType contentType, String url, String query, String postData)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        responseUrl = StringUtils.isBlank(query) ? url : url + "?" + query;
        responseCode = 0;
        responseData = "";
        if (client.getVerbose()) {
            client.getOut().println("Request: " + type + " " + hideAuthenticationInfoForUrl(responseUrl));
            if (postData != null) {
                client.getOut().println("Data: " + hideAuthenticationInfoForPostData(postData));
            }
        }
        try {
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(responseUrl)).header("Accept", "application/json");
            if (postData != null) {
                builder.header("Content-Type", "application/json");
            }
            builder.method(type.toString(), postData == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(postData));
            HttpResponse<String> response = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
            responseCode = response.statusCode();
            responseData = response.body();
        } catch (IOException | IllegalArgumentException exception) {
            throw new CliClient.RemoteRestException("Unable to reach " + hideAuthenticationInfoForUrl(responseUrl) + ": " + exception);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new CliClient.RemoteRestException("Request interrupted.");
        }
        if (responseCode >= 400) {
            throw new CliClient.RemoteRestException("Request failed with status " + responseCode + ": " + responseData);
        }
    }

    protected String hideAuthenticationInfoForUrl(String line) {
        return line;
    }

    protected String hideAuthenticationInfoForPostData(String postData) {
        return postData;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseData() {
        return responseData;
    }

    public String getResponseUrl() {
        return responseUrl;
    }

    public JSONObject getResponseJson() throws CliClient.ClientException {
        return (JSONObject) parseResponse(JSONObject.class);
    }

    public JSONArray getResponseJsonArray() throws CliClient.ClientException {
        return (JSONArray) parseResponse(JSONArray.class);
    }

    protected Object parseResponse(Class<?> type) throws CliClient.ClientException {
        try {
            Object value = new JSONParser().parse(responseData);
            if (type.isInstance(value)) {
                return value;
            }
        } catch (ParseException exception) {
            // reported below
        }
        throw new CliClient.ClientException("Unexpected response from " + hideAuthenticationInfoForUrl(responseUrl) + ".");
    }
}

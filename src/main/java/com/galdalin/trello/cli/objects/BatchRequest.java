/*
 * Collects Trello API request paths and sends them together as one GET to "/batch/", returning the
 * JSON body of each successful sub-request. Callers first fill the shared urlList, either one path
 * at a time with addUrl or with generateUrlListForSearch, and then call makeRequest. makeRequest
 * joins urlList with commas into the "urls" parameter and reads the reply from the client's remote
 * helper.
 */
package com.galdalin.trello.cli.objects;

import com.galdalin.trello.cli.helpers.Helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.helpers.DefaultRemoteHelper;

/**
 * Batch request in Trello.
 */
public class BatchRequest {
    /**
     * Sub-request paths in the order they were added; makeRequest does not clear this list, so a
     * second call sends every earlier path again.
     */
    protected List<String> urlList = new ArrayList<>();
    protected Helper helper;

    public enum SEARCH_TYPE {BOARDS, ORGANIZATIONS}

    public BatchRequest(Helper helper) {
        this.helper = helper;
    }

    public List<JSONObject> makeRequest() throws CliClient.ClientException, CliClient.RemoteRestException {
        String request = "/batch/";
        Map<String, String> parameters = helper.getStandardParameterMap();
        parameters.put("urls", CliUtils.listToSeparatedString(urlList, ","));
        helper.restRequest(DefaultRemoteHelper.RequestType.GET, request, parameters, null);

        List<JSONObject> list = new ArrayList<>();
        // The reply is read back from the client's remote helper, so this has to follow the
        // restRequest call above.
        JSONArray jsonArray = helper.getClient().getRemoteHelper().getResponseJsonArray();
        for (Object object : jsonArray) {
            if (object instanceof JSONObject) {
                // A successful entry holds its body under the key "200"; entries without that key
                // give null and are skipped, so the result can be shorter than urlList.
                JSONObject entryJson = JsonUtils.getJsonOrNull(JsonUtils.getString((JSONObject) object, "200"));
                if (entryJson != null) {
                    list.add(entryJson);
                }
            }
        }

        return list;
    }

    public void addUrl(String url) {
        this.urlList.add(url);
    }

    public void generateUrlListForSearch(SEARCH_TYPE type, String fieldKey, String fields) {
        // Run one partial search per leading character (each letter of the alphabet and each digit) so that all
        // available entities are returned.
        Map<String, String> parameters = new HashMap<>();
        // Seed query; the other URLs are built from this one by replacing the literal text
        // "query=a".
        String query = "a";
        parameters.put("query", query);
        parameters.put("partial", "true");
        parameters.put("modelTypes", type.toString().toLowerCase());
        // A blank fields value asks for "all" fields.
        parameters.put(fieldKey, StringUtils.isBlank(fields) ? "all" : fields);
        String url = "/search" + CliUtils.generateParameterString(parameters, false);
        if (helper.getClient().getVerbose()) {
            helper.getClient().getOut().println("Single search: " + url);
        }
        addUrl(url);
        // Adds 35 more leading characters, giving 36 URLs in all; for example "b" turns "query=a"
        // into "query=b".
        String leadString = "bcdefghijklmnopqrstuvwxyz0123456789";
        for (int i = 0; i < leadString.length(); i++) {
            addUrl(url.replace("query=a", "query=" + leadString.charAt(i)));
        }
    }
}

package com.galdalin.trello.cli.helpers;

import com.galdalin.trello.cli.TrelloClient;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.helpers.DefaultRemoteHelper;

public class Helper {
    protected TrelloClient client;

    Helper(TrelloClient client) {
        this.client = client;
    }

    /**
     * Core logic of making a REST request with the remote server.
     *
     * @param requestType (Required) The type of request to perform.
     * @param url (Required) The target URL.
     * @param parameterMap (Optional) A map of parameters to send on the request.
     * @param postData (Optional) The POST data for the request.
     * @throws org.swift.common.cli.CliClient.ClientException
     * @throws org.swift.common.cli.CliClient.RemoteRestException
     */
    public void restRequest(DefaultRemoteHelper.RequestType requestType, String url, Map<String, String> parameterMap,
                      JSONObject postData)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        // A request is tried up to 5 times. Only a 429 response leads to a retry, after a 10
        // second pause, so rate limiting can add up to 40 seconds; a fifth 429 is rethrown.
        for (int i = 0; i < 5; i ++) {
            try {
                client.getRemoteHelper().restRequest(requestType, DefaultRemoteHelper.RequestContentType.JSON, url, parameterMap, postData == null ? null : postData.toString());
            }
            catch (CliClient.RemoteRestException ex) {
                if (client.getRemoteHelper().getResponseCode() == 429 && i < 4) {   // rate limited; pause and try again
                    CliUtils.sleep(10000l);
                    continue;
                }
                else {
                    // Any other error is rethrown at once with no retry, and so is the last 429.
                    throw ex;
                }
            }
            // Reached only on success, which ends the retry loop.
            break;
        }
    }


    protected boolean isId(String input) {
        // The cheap length check runs before the pattern match, so only 24-character inputs reach
        // the regex.
        return ((input.length() == 24) && client.getIdPattern().matcher(input).matches());
    }


    /**
     * Gets a standard map of parameters.  This map includes the key and token values.
     *
     * @return The map of parameters.
     */
    public Map<String, String> getStandardParameterMap() {
        // A new map is built on each call, so callers can add their own parameters without
        // affecting other requests.
        Map<String, String> map = new HashMap<>();

        map.put("key", client.getKey());
        map.put("token", client.getToken());
        return map;
    }


    /**
     * Gets a standard JSON object with post data parameters.  This object includes the key and token values.
     *
     * @return The JSON object with the standard POST values.
     */
    protected JSONObject getStandardPostJson() {
        JSONObject postJson = new JSONObject();

        // Credentials are put in the JSON body for POST requests, not in the query string.
        postJson.put("key", client.getKey());
        postJson.put("token", client.getToken());

        return postJson;
    }

    public TrelloClient getClient() {
        return client;
    }
}

/*
 * Masks authentication tokens in logged URLs and posted data, keeping the first four hex
 * characters of a token and replacing the rest with ***.
 */
package com.galdalin.trello.cli.helpers;

import com.galdalin.trello.cli.TrelloClient;

import org.swift.common.cli.helpers.DefaultRemoteHelper;

public class RemoteHelper extends DefaultRemoteHelper {

    /**
     * RemoteHelper constructor.
     *
     * @param client parent client
     */
    public RemoteHelper(TrelloClient client) {
        super(client);
    }

    /**
     * Hide token from logs.
     */
    protected String hideAuthenticationInfoForUrl(String line) {
        // Only a run of 24 or more lowercase hex characters after token= is masked. A null line
        // gives an empty string.
        return line == null ? "" : line.replaceAll("(token=[a-f0-9]{4})[a-f0-9]{20,}", "$1***");
    }

    public String hideAuthenticationInfoForPostData(String postData) {
        // The URL form is masked first, then the JSON "token" field.
        return hideToken(hideAuthenticationInfoForUrl(postData));
    }

    public String hideToken(String postData) {
        return postData.replaceAll("(\"token\":\"[a-f0-9]{4})[a-f0-9]{20,}", "$1***");
    }


}

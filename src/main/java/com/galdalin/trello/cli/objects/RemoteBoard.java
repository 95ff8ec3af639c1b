/*
 * Holds one Trello board built from a JSON reply, with CSV and readable text output. The JSON
 * constructor sets id, name and description through RemoteEntity, then url, shortUrl and optional
 * preferences. appendCsvHeader and appendCsv write the same five columns in the same order.
 * appendFormattedOutput adds an indented preferences block only when preferences are present.
 */
package com.galdalin.trello.cli.objects;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;

/**
 * Remote Trello board.
 */
public class RemoteBoard extends RemoteEntity {
    protected String url;
    protected String shortUrl;
    protected String organizationId;
    protected Boolean pinned;
    protected Boolean closed;
    protected Preferences preferences;

    public RemoteBoard(String id, String name, String description) {
        super(id, name, description);
    }

    public RemoteBoard(JSONObject json) {
        // The description is read from the "desc" key, whereas RemoteEntity's JSON constructor
        // reads "description".
        this(JsonUtils.getString(json, "id"),
                JsonUtils.getString(json, "name"),
                JsonUtils.getString(json, "desc"));
        this.url = JsonUtils.getString(json, "url");
        this.shortUrl = JsonUtils.getString(json, "shortUrl");
        // The "prefs" value is read as a string and parsed again; when it is missing, preferences
        // stays null.
        JSONObject prefsJson = JsonUtils.getJsonOrNull(JsonUtils.getStringOrNull(json, "prefs"));
        if (prefsJson != null) {
            this.preferences = new Preferences(prefsJson);
        }
    }

    /**
     * Column order must match appendCsv, so change both together.
     */
    public static void appendCsvHeader(StringBuilder builder) {
        builder.append("\"Id\",\"Name\",\"Description\",\"URL\",\"Short URL\"");
    }

    @Override
    public void appendCsv(StringBuilder builder) {
        CliUtils.appendDoubleQuoteStringWithComma(builder, getId());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getDescription());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getUrl());
        // The last column is written without a trailing comma, which ends the row.
        CliUtils.appendDoubleQuoteString(builder, getShortUrl());
    }

    @Override
    public void appendFormattedOutput(StringBuilder sb) {
        PrettyUtils.appendLine(sb, "Id", getId());
        PrettyUtils.appendLine(sb, "Name", getName());
        PrettyUtils.appendLine(sb, "Description", getDescription());
        PrettyUtils.appendLine(sb, "URL", getUrl());
        PrettyUtils.appendLine(sb, "Short URL", getShortUrl());
        // A board without preferences prints no Preferences heading; otherwise the block is
        // indented one level under it.
        if (preferences != null) {
            PrettyUtils.appendLine(sb, "Preferences", "");
            preferences.appendFormattedOutput(sb, 1);
        }
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getShortUrl() {
        return this.shortUrl;
    }

    public void setShortUrl(String shortUrl) {
        this.shortUrl = shortUrl;
    }
}

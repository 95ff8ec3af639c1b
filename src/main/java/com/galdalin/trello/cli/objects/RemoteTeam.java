/*
 * Holds one Trello team built from a JSON reply, with CSV and readable text output. The JSON
 * constructor fills id, name and description through RemoteEntity, then display name, URL and
 * optional preferences, from which visibility is taken. appendCsvHeader and appendCsv write the
 * same six columns in the same order.
 */
package com.galdalin.trello.cli.objects;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;

/**
 * Remote Trello team.
 */
public class RemoteTeam extends RemoteEntity {
    protected String displayName;
    protected String url;
    protected Preferences preferences;

    public RemoteTeam(String id, String name, String description) {
        super(id, name, description);
    }

    public RemoteTeam(JSONObject json) {
        this(JsonUtils.getString(json, "id"),
                JsonUtils.getString(json, "name"),
                JsonUtils.getString(json, "desc"));
        this.displayName = JsonUtils.getString(json, "displayName");
        // The team URL is taken from the "website" key, not "url".
        this.url = JsonUtils.getString(json, "website");
        // Preferences are built only when "prefs" is present; otherwise the field stays null and
        // both output methods handle that.
        JSONObject prefsJson = JsonUtils.getJsonOrNull(JsonUtils.getStringOrNull(json, "prefs"));
        if (prefsJson != null) {
            this.preferences = new Preferences(prefsJson);
        }
    }

    /**
     * Column order must match appendCsv: id, name, display name, description, visibility, URL.
     */
    public static void appendCsvHeader(StringBuilder builder) {
        builder.append("\"Id\",\"Name\",\"Display Name\",\"Description\",\"Visibility\",\"URL\"");
    }

    @Override
    public void appendCsv(StringBuilder builder) {
        CliUtils.appendDoubleQuoteStringWithComma(builder, getId());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getDisplayName());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getDescription());
        // Without preferences an empty string is written, so every row still has six columns under
        // the header.
        CliUtils.appendDoubleQuoteStringWithComma(builder, preferences == null ? "" : preferences.getVisibilityAsExternalString());
        CliUtils.appendDoubleQuoteString(builder, getUrl());
    }

    @Override
    public void appendFormattedOutput(StringBuilder sb) {
        PrettyUtils.appendLine(sb, "Id", getId());
        PrettyUtils.appendLine(sb, "Name", getName());
        PrettyUtils.appendLine(sb, "Display name", getDisplayName());
        PrettyUtils.appendLine(sb, "Description", getDescription());
        // Unlike the CSV row, the text output leaves out the Visibility line entirely when there
        // are no preferences.
        if (preferences != null) {
            PrettyUtils.appendLine(sb, "Visibility", preferences.getVisibilityAsExternalString());
        }
        PrettyUtils.appendLine(sb, "URL", getUrl());
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

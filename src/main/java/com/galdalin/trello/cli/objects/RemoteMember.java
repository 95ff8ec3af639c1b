package com.galdalin.trello.cli.objects;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;

/**
 * Remote Trello member. Its full name is its name.
 */
public class RemoteMember extends RemoteEntity {
    protected String email;
    protected String username;
    protected String initials;
    protected String memberType;
    protected String confirmed;
    protected String status;
    protected String url;
    protected TYPE type;

    /**
     * Role of a member in a team (admin, normal) or a board (admin, normal, observer).
     */
    public enum TYPE {
        ADMIN("admin"),
        NORMAL("normal"),
        OBSERVER("observer");

        private final String value;

        TYPE(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        private boolean isValid(boolean isTeam) {
            return !(isTeam && this == OBSERVER);
        }

        /**
         * @param isTeam true for team members, false for board members
         * @return the valid values, comma separated
         */
        public static String getListOfValues(boolean isTeam) {
            StringBuilder builder = new StringBuilder();
            for (TYPE type : values()) {
                if (type.isValid(isTeam)) {
                    builder.append(builder.length() == 0 ? "" : ", ").append(type.value);
                }
            }
            return builder.toString();
        }

        /**
         * @param value The type; blank gives normal.
         * @param isTeam true for team members, false for board members
         * @return The type.
         * @throws CliClient.ClientException for a value that is not valid for the context
         */
        public static TYPE getType(String value, boolean isTeam) throws CliClient.ClientException {
            if (StringUtils.isBlank(value)) {
                return NORMAL;
            }
            for (TYPE type : values()) {
                if (type.isValid(isTeam) && type.value.equalsIgnoreCase(value.trim())) {
                    return type;
                }
            }
            throw new CliClient.ClientException("Invalid type: " + value + ". Valid values for " + (isTeam ? "team" : "board")
                + " members are " + getListOfValues(isTeam) + ".");
        }
    }

    public RemoteMember(String email, String name) {
        super(null, name, null);
        this.email = email;
    }

    public RemoteMember(JSONObject json) {
        super(JsonUtils.getString(json, "id"), JsonUtils.getString(json, "fullName"), JsonUtils.getString(json, "bio"));
        this.email = JsonUtils.getString(json, "email");
        this.username = JsonUtils.getString(json, "username");
        this.initials = JsonUtils.getString(json, "initials");
        this.memberType = JsonUtils.getString(json, "memberType");
        this.confirmed = JsonUtils.getString(json, "confirmed");
        this.status = JsonUtils.getString(json, "status");
        this.url = JsonUtils.getString(json, "url");
    }

    /**
     * These columns must stay in the same order as appendCsv.
     */
    public static void appendCsvHeader(StringBuilder builder) {
        builder.append("\"Id\",\"Name\",\"Username\",\"Email\",\"Member Type\",\"Confirmed\",\"Status\",\"URL\"");
    }

    @Override
    public void appendCsv(StringBuilder builder) {
        CliUtils.appendDoubleQuoteStringWithComma(builder, getId());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
        CliUtils.appendDoubleQuoteStringWithComma(builder, username);
        CliUtils.appendDoubleQuoteStringWithComma(builder, getEmail());
        CliUtils.appendDoubleQuoteStringWithComma(builder, memberType);
        CliUtils.appendDoubleQuoteStringWithComma(builder, confirmed);
        CliUtils.appendDoubleQuoteStringWithComma(builder, status);
        CliUtils.appendDoubleQuoteString(builder, url);
    }

    @Override
    public void appendFormattedOutput(StringBuilder sb) {
        PrettyUtils.appendLine(sb, "Id", getId());
        PrettyUtils.appendLine(sb, "Full name", getName());
        PrettyUtils.appendLine(sb, "Username", username);
        PrettyUtils.appendLine(sb, "Email", getEmail());
        PrettyUtils.appendLine(sb, "Initials", initials);
        PrettyUtils.appendLine(sb, "Member type", memberType);
        PrettyUtils.appendLine(sb, "Confirmed", confirmed);
        PrettyUtils.appendLine(sb, "Status", status);
        PrettyUtils.appendLine(sb, "URL", url);
        PrettyUtils.appendLine(sb, "Bio", getDescription());
    }

    public String getEmail() {
        return this.email;
    }

    /**
     * @return the role that this member asks for, or null to take the requested one
     */
    public TYPE getType() {
        return this.type;
    }
}

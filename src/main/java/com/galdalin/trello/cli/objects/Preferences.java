package com.galdalin.trello.cli.objects;

import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;

/**
 * Preferences of a Trello board or team.
 */
public class Preferences {
    protected String permissionLevel;
    protected Map<String, String> simplePreferences = new TreeMap<>();

    /**
     * Visibility of a board or team. The API's values are private, org and public; users name them
     * private, team and public.
     */
    public enum VISIBILITY {
        PRIVATE("private", "private"),
        ORG("org", "team"),
        PUBLIC("public", "public");

        private final String value;
        private final String externalName;

        VISIBILITY(String value, String externalName) {
            this.value = value;
            this.externalName = externalName;
        }

        @Override
        public String toString() {
            return value;
        }

        /**
         * @return the names that users give, comma separated
         */
        public static String getListOfValues() {
            StringBuilder builder = new StringBuilder();
            for (VISIBILITY visibility : values()) {
                builder.append(builder.length() == 0 ? "" : ", ").append(visibility.externalName);
            }
            return builder.toString();
        }

        /**
         * Convert a name that users give, in any case.
         *
         * @param name The name; null or blank if not specified.
         * @return The visibility, or null for a null or blank name.
         * @throws CliClient.ClientException for a name that is not listed
         */
        public static VISIBILITY toVisibility(String name) throws CliClient.ClientException {
            if (StringUtils.isBlank(name)) {
                return null;
            }
            for (VISIBILITY visibility : values()) {
                if (visibility.externalName.equalsIgnoreCase(name.trim())) {
                    return visibility;
                }
            }
            throw new CliClient.ClientException("Invalid visibility: " + name + ". Valid values are " + getListOfValues() + ".");
        }
    }

    public Preferences(JSONObject json) {
        this.permissionLevel = JsonUtils.getStringOrNull(json, "permissionLevel");
        for (Object key : json.keySet()) {
            Object value = json.get(key);
            if (value instanceof String || value instanceof Boolean || value instanceof Number) {
                simplePreferences.put(key.toString(), value.toString());
            }
        }
    }

    /**
     * @return the visibility as users name it, or the API's value when it is not a known one
     */
    public String getVisibilityAsExternalString() {
        for (VISIBILITY visibility : VISIBILITY.values()) {
            if (visibility.value.equals(permissionLevel)) {
                return visibility.externalName;
            }
        }
        return StringUtils.defaultString(permissionLevel);
    }

    /**
     * Append the visibility and the other simple preferences, indented.
     */
    public void appendFormattedOutput(StringBuilder sb, int indent) {
        String prefix = StringUtils.repeat("    ", indent);
        PrettyUtils.appendLine(sb.append(prefix), "Visibility", getVisibilityAsExternalString());
        for (Map.Entry<String, String> entry : simplePreferences.entrySet()) {
            if (!entry.getKey().equals("permissionLevel")) {
                PrettyUtils.appendLine(sb.append(prefix), entry.getKey(), entry.getValue());
            }
        }
    }
}

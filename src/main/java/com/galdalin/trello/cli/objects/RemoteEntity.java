package com.galdalin.trello.cli.objects;

import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;

/**
 * General information for a remote Trello entity.
 * <p>
 * This is designed so it can be shared by different entities that have a similar structure.
 */
public class RemoteEntity extends RemoteSimpleEntity implements Comparable<RemoteEntity> {
    protected String name;
    protected String description;

    public RemoteEntity(String id, String name, String description) {
        super(id);
        this.name = name;
        this.description = description;
    }

    /**
     * This constructor is package-private and reads the "description" key. Board and team parsing
     * read "desc" instead.
     */
    RemoteEntity(JSONObject json) {
        this(JsonUtils.getString(json, "id"),
            JsonUtils.getString(json, "name"),
            JsonUtils.getString(json, "description"));
    }

    public static void appendCsvHeader(StringBuilder builder) {
        builder.append("\"Id\",\"Name\",\"Description\"");
    }

    public void appendCsv(StringBuilder builder) {
        CliUtils.appendDoubleQuoteStringWithComma(builder, getId());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
        CliUtils.appendDoubleQuoteString(builder, getDescription());
    }

    public void appendFormattedOutput(StringBuilder sb) {
        PrettyUtils.appendLine(sb, "Id", getId());
        PrettyUtils.appendLine(sb, "Name", getName());
        PrettyUtils.appendLine(sb, "Description", getDescription());
    }

    public String getFormattedOutput() {
        StringBuilder sb = new StringBuilder();
        appendFormattedOutput(sb);
        return sb.toString();
    }

    /**
     * Dump JSON information for common fields (id, name, description).
     *
     * @return the JSON object relating to this object
     */
    public JSONObject getJson() {
        JSONObject json = new JSONObject();
        if (getId() != null) {
            json.put("id", getId());
        }
        // Name is always written, even when null, while id and description are left out when null.
        json.put("name", getName());
        if (getDescription() != null) {
            json.put("description", getDescription());
        }
        return json;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void debug() {
        System.out.println(getFormattedOutput());
    }

    /**
     * Method to find an entity that matches the supplied name in the provided list.
     *
     * @param value the name (or id) to compare against
     * @param list the list of entities
     * @return the entity when the name (or id) matches, null if no match
     */
    public static RemoteEntity find(String value, List<? extends RemoteEntity> list) {
        // A null list or a blank value returns null without searching.
        if (list != null && StringUtils.isNotBlank(value)) {
            // check name
            for (RemoteEntity entry : list) {
                // Names match ignoring case and are checked before ids. An entity whose name
                // equals the value wins over another entity whose id equals it.
                if (value.equalsIgnoreCase(entry.getName())) {
                    return entry;
                }
            }
            // check id
            if (isId(value)) {
                for (RemoteEntity entry : list) {
                    if (value.equals(entry.getId())) {
                        return entry;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Compare by entity name.
     *
     * @param o the other object to compare against
     * @return the result of the name comparison
     */
    @Override
    public int compareTo(RemoteEntity o) {
        // Ordering is case-sensitive, so "B" sorts before "a". A null name on either side throws
        // NullPointerException.
        return getName().compareTo(o.getName());
    }

    /**
     * This comparator only delegates to compareTo, so it has the same case and null behaviour.
     */
    public static Comparator<RemoteEntity> comparator = new Comparator<RemoteEntity>() {
        @Override
        public int compare(RemoteEntity e1, RemoteEntity e2) {
            return e1.compareTo(e2);
        }
    };

    // Use 24 character hex id on Trello as a guaranteed reference to object id.
    public static boolean isId(String s) {
        // The whole string must be exactly 24 lowercase hex characters, so uppercase hex or any
        // other length is treated as a name.
        return s.matches("[0-9a-f]{24}");
    }
}

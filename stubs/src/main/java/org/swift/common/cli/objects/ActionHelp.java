/*
 * Stand-in for the CLI framework library that the client extends (its maker's own library, served by
 * no registry): the help of one action.
 */
package org.swift.common.cli.objects;

public class ActionHelp {
    private final String name;
    private final String description;
    private final String required;
    private final String optional;
    private final String notes;

    public ActionHelp(String name, String description, String required, String optional) {
        this(name, description, required, optional, "");
    }

    public ActionHelp(String name, String description, String required, String optional, String notes) {
        this.name = name;
        this.description = description;
        this.required = required;
        this.optional = optional;
        this.notes = notes;
    }

    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getRequired() { return required; }
    public String getOptional() { return optional; }
    public String getNotes() { return notes; }
}

/*
 * Stand-in for the CLI framework library that the client extends (its maker's own library, served by
 * no registry): labelled output lines.
 */
package org.swift.common.cli;

public class PrettyUtils {

    public static void appendLine(StringBuilder builder, String label, String value) {
        builder.append(label).append(": ").append(value == null ? "" : value).append('\n');
    }
}

/*
 * Stand-in for the CLI framework library that the client extends (its maker's own library, served by
 * no registry): quoting, encoding, CSV cells and parameter strings.
 */
package org.swift.common.cli;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class CliUtils {

    public static String quoteString(String value) {
        return "\"" + value + "\"";
    }

    public static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Append a CSV cell in double quotes, its own double quotes doubled.
     */
    public static void appendDoubleQuoteString(StringBuilder builder, String value) {
        builder.append('"').append(value == null ? "" : value.replace("\"", "\"\"")).append('"');
    }

    public static void appendDoubleQuoteStringWithComma(StringBuilder builder, String value) {
        appendDoubleQuoteString(builder, value);
        builder.append(',');
    }

    public static String listToSeparatedString(List<String> list, String separator) {
        return String.join(separator, list);
    }

    /**
     * @return "?name=value&..." for the non-null values, or "" for none
     */
    public static String generateParameterString(Map<String, String> parameters, boolean encode) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (entry.getValue() != null) {
                builder.append(builder.length() == 0 ? '?' : '&').append(entry.getKey()).append('=')
                    .append(encode ? encode(entry.getValue()) : entry.getValue());
            }
        }
        return builder.toString();
    }

    public static void sleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }
}

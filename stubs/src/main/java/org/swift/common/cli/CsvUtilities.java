/*
 * Stand-in for the CLI framework library that the client extends (its maker's own library, served by
 * no registry): comma lists whose entries may be single-quoted.
 */
package org.swift.common.cli;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class CsvUtilities {

    /**
     * Split a comma separated list; a single-quoted entry may hold commas. Blank entries are left out.
     */
    public static List<String> csvDataAsListWithSingleQuote(String data) throws CliClient.ClientException {
        List<String> list = new ArrayList<>();
        CSVFormat format = CSVFormat.DEFAULT.builder().setQuote('\'').setIgnoreSurroundingSpaces(true).get();
        try (CSVParser parser = format.parse(new StringReader(data == null ? "" : data))) {
            for (CSVRecord record : parser) {
                for (String value : record) {
                    if (!value.isBlank()) {
                        list.add(value);
                    }
                }
            }
        } catch (IOException | IllegalStateException | java.io.UncheckedIOException exception) {
            throw new CliClient.ClientException("Invalid list: " + data + ".");
        }
        return list;
    }
}

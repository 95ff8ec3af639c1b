/*
 * Stand-in for the CLI framework library that the client extends (its maker's own library, served by
 * no registry). Written from the client's calls: option parsing, help, output and runs of action lines.
 */
package org.swift.common.cli;

import com.martiansoftware.jsap.CommandLineTokenizer;
import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.Switch;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang.StringUtils;
import org.swift.common.cli.objects.ActionHelp;
import org.swift.common.cli.objects.TrackingCounts;

public abstract class CliClient {

    public static class ClientException extends Exception {
        public ClientException(String message) {
            super(message);
        }
    }

    public static class InvalidActionClientException extends ClientException {
        public InvalidActionClientException(String message) {
            super(message);
        }
    }

    public static class RemoteRestException extends Exception {
        public RemoteRestException(String message) {
            super(message);
        }
    }

    public enum ExitCode {
        SUCCESS(0), CLIENT_EXCEPTION(1), REMOTE_EXCEPTION(2), PARAMETER_PROBLEM(3);

        private final int value;

        ExitCode(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    protected List<Parameter> parameterList = new ArrayList<>();
    protected JSAPResult jsapResult;
    protected PrintStream out = System.out;
    protected Map<String, String> replaceMap = new HashMap<>();
    /** Files that --clearFileBeforeAppend has emptied in this run, shared with the run's clients. */
    protected Set<String> clearedFiles;
    protected String common;
    protected String findReplace;
    protected String findReplaceRegex;

    public abstract String handleRequest(String action) throws ClientException, RemoteRestException;

    public abstract CliClient getNewClient();

    public abstract String getClientName();

    protected abstract void addActionHelp(List<ActionHelp> list);

    protected abstract String augmentLine(String line, CliClient fromClient) throws ClientException, RemoteRestException;

    /**
     * Parse the arguments, run the action and print its result.
     * @param args command line arguments
     * @return SUCCESS, or the code of the failure
     */
    public ExitCode doWork(String[] args) {
        JSAP jsap = new JSAP();
        try {
            parameterList = new ArrayList<>();
            addParameters();
            for (Parameter parameter : parameterList) {
                jsap.registerParameter(parameter);
            }
        } catch (JSAPException exception) {
            throw new IllegalStateException(exception);
        }
        jsapResult = jsap.parse(args);
        if (!jsapResult.success()) {
            for (Iterator<?> errors = jsapResult.getErrorMessageIterator(); errors.hasNext(); ) {
                getOut().println("Error: " + errors.next());
            }
            getOut().println("Usage: " + getClientName() + " " + jsap.getUsage() + "\nUse --help for more information.");
            return ExitCode.PARAMETER_PROBLEM;
        }
        if (jsapResult.userSpecified("help")) {
            printHelp(jsap);
            return ExitCode.SUCCESS;
        }
        try {
            getOut().println(handleRequest(getRequiredString("action").toUpperCase(Locale.ROOT)));
            return ExitCode.SUCCESS;
        } catch (ClientException exception) {
            getOut().println("Client error: " + exception.getMessage());
            return ExitCode.CLIENT_EXCEPTION;
        } catch (RemoteRestException exception) {
            getOut().println("Remote error: " + exception.getMessage());
            return ExitCode.REMOTE_EXCEPTION;
        }
    }

    protected void printHelp(JSAP jsap) {
        StringBuilder sb = new StringBuilder("Usage: " + getClientName() + " " + jsap.getUsage() + "\n\n" + jsap.getHelp() + "\nActions:\n");
        List<ActionHelp> list = new ArrayList<>();
        addActionHelp(list);
        for (ActionHelp help : list) {
            sb.append("\n").append(help.getName()).append(" - ").append(help.getDescription()).append("\n");
            sb.append("     Required parameters: ").append(help.getRequired()).append("\n");
            sb.append("     Optional parameters: ").append(help.getOptional()).append("\n");
            if (StringUtils.isNotBlank(help.getNotes())) {
                sb.append("     ").append(help.getNotes()).append("\n");
            }
        }
        getOut().print(sb);
    }

    /**
     * Register the framework's options. Clients extend this with their own.
     */
    protected void addParameters() {
        addSwitch("help", "Prints this help message.");
        parameterList.add(new FlaggedOption("action", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 'a', "action", "Requested operation to perform."));
        parameterList.add(new FlaggedOption("file", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 'f', "file", "Path to a file: the lines to run, or where output is written."));
        addOption("encoding", "Character encoding of files. Defaults to UTF-8.");
        addOption("common", "Parameters added to every action line of a run.");
        addOption("findReplace", "Comma separated find:replace pairs applied to every action line of a run.");
        addOption("findReplaceRegex", "Comma separated regex:replacement pairs applied to every action line of a run.");
        addOption("outputFormat", "Output format of the server information.");
        addOption("dateFormat", "Date format of the server information.");
        addOption("list", "Comma separated list of entries for runFromList, each available as @entry@.");
        addOption("url", "A URL: the team website, or the JDBC URL of the database for runFromSql.");
        addOption("sql", "SQL query whose rows are the action lines of runFromSql.");
        addOption("driver", "JDBC driver class for runFromSql.");
        addOption("dbUser", "Database user for runFromSql.");
        addOption("dbPassword", "Database password for runFromSql.");
        addSwitch("append", "Append to --file instead of replacing it.");
        addSwitch("clearFileBeforeAppend", "In a run, empty each file once before the first append to it.");
        addSwitch("continue", "Continue a run after a failed line; ignore not found errors.");
        addSwitch("quiet", "Print less.");
        addSwitch("simulate", "Print the lines of a run without running them.");
        addSwitch("verbose", "Print each request.");
    }

    protected void addSwitch(String name, String help) {
        parameterList.add(new Switch(name, JSAP.NO_SHORTFLAG, name, help));
    }

    protected void addOption(String name, String help) {
        parameterList.add(new FlaggedOption(name, JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, JSAP.NO_SHORTFLAG, name, help));
    }

    protected void addIntegerOption(String name, String help, int defaultValue) {
        parameterList.add(new FlaggedOption(name, JSAP.INTEGER_PARSER, Integer.toString(defaultValue), false, JSAP.NO_SHORTFLAG, name, help));
    }

    public void cloneClient(CliClient client) {
        out = client.out;
        replaceMap = client.replaceMap;
        clearedFiles = client.clearedFiles;
    }

    public JSAPResult getJsapResult() {
        return jsapResult;
    }

    public PrintStream getOut() {
        return out;
    }

    public Map<String, String> getReplaceMap() {
        return replaceMap;
    }

    public boolean getVerbose() {
        return jsapResult != null && jsapResult.userSpecified("verbose");
    }

    public String getString(String name) {
        return jsapResult.getString(name);
    }

    public String getStringOrNull(String name) {
        return StringUtils.isBlank(getString(name)) ? null : getString(name);
    }

    public int getInteger(String name) {
        return jsapResult.getInt(name);
    }

    public String getRequiredString(String... names) throws ClientException {
        verifyRequired(names);
        for (String name : names) {
            if (StringUtils.isNotBlank(getString(name))) {
                return getString(name);
            }
        }
        return null;
    }

    public void verifyRequired(String... names) throws ClientException {
        for (String name : names) {
            if (StringUtils.isNotBlank(getString(name))) {
                return;
            }
        }
        throw new ClientException("Missing required parameter: " + StringUtils.join(names, " or ") + ".");
    }

    public Pattern getRegexPattern() throws ClientException {
        String regex = getString("regex");
        try {
            return regex == null ? null : Pattern.compile(regex);
        } catch (PatternSyntaxException exception) {
            throw new ClientException("Invalid regex: " + exception.getMessage());
        }
    }

    public String getFileParameter() {
        return StringUtils.defaultString(getString("file"));
    }

    public String getFileAsString(String file, String encoding) throws ClientException {
        try {
            return new String(Files.readAllBytes(new File(file).toPath()), getCharset(encoding));
        } catch (IOException exception) {
            throw new ClientException("Unable to read file: " + file + ".");
        }
    }

    protected Charset getCharset(String encoding) {
        return StringUtils.isBlank(encoding) ? StandardCharsets.UTF_8 : Charset.forName(encoding);
    }

    public String getClientInfo() {
        String version = getClass().getPackage().getImplementationVersion();
        return "Client: " + getClientName() + ", version " + (version == null ? "unknown" : version) + ".";
    }

    //// output ////

    public boolean isExistingFileWithAppend() {
        String file = getFileParameter();
        return jsapResult.userSpecified("append") && new File(file).exists()
            && (clearedFiles == null || clearedFiles.contains(file));
    }

    public String standardFinishNew(String prefix, StringBuilder data) throws ClientException {
        return standardFinishNew(prefix, true, data);
    }

    /**
     * Finish an action: the prefix and the data, or the data written to --file.
     */
    public String standardFinishNew(String prefix, boolean hasData, StringBuilder data) throws ClientException {
        String file = getFileParameter();
        if (file.equals("")) {
            return hasData ? prefix + "\n" + StringUtils.chomp(data.toString()) : prefix;
        }
        boolean append = jsapResult.userSpecified("append") && (clearedFiles == null || !clearedFiles.add(file));
        try {
            Files.write(new File(file).toPath(), (hasData ? data.toString() : "").getBytes(getCharset(getString("encoding"))),
                StandardOpenOption.CREATE, append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException exception) {
            throw new ClientException("Unable to write file: " + file + ".");
        }
        return prefix + (append ? " appended to file: " : " written to file: ") + file;
    }

    //// runs ////

    /**
     * Prepare a run: the values that each of its lines gets.
     */
    public void runFromSetUp() {
        common = getStringOrNull("common");
        findReplace = getStringOrNull("findReplace");
        findReplaceRegex = getStringOrNull("findReplaceRegex");
        if (jsapResult.userSpecified("clearFileBeforeAppend")) {
            clearedFiles = new HashSet<>();
        }
    }

    /**
     * Replace each @key@ of the replace map; the --findReplace pairs are applied in doSingleRunLine.
     */
    public String findReplace(String line) throws ClientException {
        for (Map.Entry<String, String> entry : replaceMap.entrySet()) {
            line = line.replace("@" + entry.getKey() + "@", StringUtils.defaultString(entry.getValue()));
        }
        return line;
    }

    protected String applyPairs(String line, String pairs, boolean regex) throws ClientException {
        if (pairs != null) {
            for (String pair : CsvUtilities.csvDataAsListWithSingleQuote(pairs)) {
                String find = StringUtils.substringBefore(pair, ":");
                String replace = StringUtils.substringAfter(pair, ":");
                line = regex ? line.replaceAll(find, replace) : line.replace(find, replace);
            }
        }
        return line;
    }

    public boolean isActionLine(String line, boolean quiet, boolean allowBlank) {
        if (StringUtils.isBlank(line)) {
            return allowBlank && common != null;
        }
        return !line.startsWith("#");
    }

    public String updateLineWithCommon(String line) {
        return common == null ? line : (line + " " + common).trim();
    }

    /**
     * Apply the --findReplace and --findReplaceRegex pairs to an action line once, then run it in a new
     * client that shares this client's output and replace map.
     * @return whether the line succeeded
     */
    public boolean doSingleRunLine(String line, boolean quiet, boolean simulate) throws ClientException, RemoteRestException {
        line = applyPairs(applyPairs(line, findReplace, false), findReplaceRegex, true);
        if (!quiet || simulate) {
            getOut().println("Run: " + line);
        }
        if (simulate) {
            return true;
        }
        CliClient client = getNewClient();
        return client.doWork(CommandLineTokenizer.tokenize(augmentLine(line, this))) == ExitCode.SUCCESS;
    }

    public String getRunActionCompletionMessage(TrackingCounts tracking, boolean quiet) throws ClientException {
        if (tracking.getBadCount() > 0) {
            throw new ClientException("Run completed with " + tracking.getBadCount() + " errors and "
                + tracking.getGoodCount() + " successful actions.");
        }
        return "Run completed successfully. " + tracking.getGoodCount() + " actions were successful.";
    }

    /**
     * Run the given lines into tracking.
     * @return false when the run must stop: a line failed and doContinue is not set
     */
    protected boolean runLines(List<String> lines, boolean allowBlank, boolean doContinue, boolean quiet, boolean simulate,
            TrackingCounts tracking) throws ClientException, RemoteRestException {
        for (String line : lines) {
            line = findReplace(line.trim());
            if (isActionLine(line, quiet, allowBlank)) {
                if (doSingleRunLine(findReplace(updateLineWithCommon(line)), quiet, simulate)) {
                    tracking.addGood();
                } else {
                    tracking.addBad();
                    if (!doContinue) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    protected String runAll(List<String> lines, boolean doContinue, boolean quiet, boolean simulate)
            throws ClientException, RemoteRestException {
        TrackingCounts tracking = new TrackingCounts();
        runLines(lines, false, doContinue, quiet, simulate, tracking);
        return getRunActionCompletionMessage(tracking, quiet);
    }

    /**
     * Run the lines of --file, or of standard input without it.
     */
    public String run(boolean doContinue, boolean quiet, boolean simulate) throws ClientException, RemoteRestException {
        String file = getFileParameter();
        List<String> lines = new ArrayList<>();
        if (!file.equals("")) {
            lines = Arrays.asList(getFileAsString(file, getString("encoding")).split("\n"));
        } else {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, getCharset(getString("encoding"))));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    lines.add(line);
                }
            } catch (IOException exception) {
                throw new ClientException("Unable to read standard input.");
            }
        }
        return runAll(lines, doContinue, quiet, simulate);
    }

    /**
     * For each entry of --list, set @entry@ and run the --file lines, or --common alone.
     */
    public String runFromList(boolean doContinue, boolean quiet, boolean simulate) throws ClientException, RemoteRestException {
        String file = getFileParameter();
        List<String> lines = Arrays.asList((file.equals("") ? "" : getFileAsString(file, getString("encoding"))).split("\n"));
        TrackingCounts tracking = new TrackingCounts();
        for (String entry : CsvUtilities.csvDataAsListWithSingleQuote(getRequiredString("list"))) {
            replaceMap.put("entry", entry);
            if (!runLines(lines, file.equals(""), doContinue, quiet, simulate, tracking)) {
                break;
            }
        }
        return getRunActionCompletionMessage(tracking, quiet);
    }

    /**
     * Each row of the --file CSV, whose header names parameters, is an action line.
     */
    public String runFromCsv(boolean doContinue, boolean quiet, boolean simulate) throws ClientException, RemoteRestException {
        String file = getRequiredString("file");
        List<String> lines = new ArrayList<>();
        try (CSVParser parser = CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).setIgnoreSurroundingSpaces(true)
                .get().parse(new StringReader(getFileAsString(file, getString("encoding"))))) {
            for (CSVRecord record : parser) {
                lines.add(rowToLine(parser.getHeaderNames(), record.toList()));
            }
        } catch (IOException | IllegalArgumentException | IllegalStateException exception) {
            throw new ClientException("Unable to read CSV file: " + file + ". " + exception.getMessage());
        }
        return runAll(lines, doContinue, quiet, simulate);
    }

    /**
     * An action line of --name "value" pairs; blank values are left out.
     */
    protected String rowToLine(List<String> names, List<String> values) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < names.size() && i < values.size(); i++) {
            if (StringUtils.isNotBlank(values.get(i))) {
                line.append("--").append(names.get(i).trim()).append(" \"")
                    .append(values.get(i).replace("\\", "\\\\").replace("\"", "\\\"")).append("\" ");
            }
        }
        return line.toString().trim();
    }

    public Map<String, String> getDatabaseParameters() throws ClientException {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("url", getRequiredString("url"));
        parameters.put("driver", getStringOrNull("driver"));
        parameters.put("user", getStringOrNull("dbUser"));
        parameters.put("password", getStringOrNull("dbPassword"));
        return parameters;
    }

    /**
     * Each row of the --sql query is an action line, its column labels naming the parameters.
     */
    public String runFromSql(Map<String, String> database, boolean doContinue, boolean quiet, boolean simulate)
            throws ClientException, RemoteRestException {
        String sql = getRequiredString("sql");
        List<String> lines = new ArrayList<>();
        Properties properties = new Properties();
        for (String key : new String[] {"user", "password"}) {
            if (database.get(key) != null) {
                properties.setProperty(key, database.get(key));
            }
        }
        try {
            if (database.get("driver") != null) {
                Class.forName(database.get("driver"));
            }
            try (Connection connection = DriverManager.getConnection(database.get("url"), properties);
                 ResultSet resultSet = connection.createStatement().executeQuery(sql)) {
                ResultSetMetaData metaData = resultSet.getMetaData();
                List<String> names = new ArrayList<>();
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    names.add(metaData.getColumnLabel(i));
                }
                while (resultSet.next()) {
                    List<String> values = new ArrayList<>();
                    for (int i = 1; i <= names.size(); i++) {
                        values.add(resultSet.getString(i));
                    }
                    lines.add(rowToLine(names, values));
                }
            }
        } catch (ClassNotFoundException | SQLException exception) {
            throw new ClientException("Database error: " + exception.getMessage());
        }
        return runAll(lines, doContinue, quiet, simulate);
    }

    //// help of the framework's own actions ////

    protected ActionHelp actionHelpForGetClientInfo() {
        return new ActionHelp("getClientInfo", "Get information about this client.", "", "");
    }

    protected ActionHelp actionHelpForValidateLicense() {
        return new ActionHelp("validateLicense", "Validate the license.", "", "");
    }

    protected ActionHelp actionHelpForRun() {
        return new ActionHelp("run", "Run the action lines of a file, or of standard input without one.",
            "", "file, encoding, common, continue, quiet, simulate, clearFileBeforeAppend, findReplace, findReplaceRegex");
    }

    protected ActionHelp actionHelpForRunFromCsv() {
        return new ActionHelp("runFromCsv", "Run an action for each row of a CSV file whose header names the parameters.",
            "file", "encoding, common, continue, quiet, simulate, clearFileBeforeAppend, findReplace, findReplaceRegex");
    }

    protected ActionHelp actionHelpForRunFromList() {
        return new ActionHelp("runFromList", "Run the lines of a file, or common, for each entry of a list, available as @entry@.",
            "list", "file, encoding, common, continue, quiet, simulate, clearFileBeforeAppend, findReplace, findReplaceRegex");
    }

    protected ActionHelp actionHelpForRunFromSql() {
        return new ActionHelp("runFromSql", "Run an action for each row of an SQL query whose column labels name the parameters.",
            "sql, url", "driver, dbUser, dbPassword, common, continue, quiet, simulate, clearFileBeforeAppend, findReplace, findReplaceRegex");
    }
}

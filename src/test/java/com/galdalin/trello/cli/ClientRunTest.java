/*
 * Runs the client in the test process through ClientTestSupport.run, for actions that need no
 * server, and checks exit codes and printed text. It covers the help text, the token rule, unknown
 * options and actions, and the run actions that build action lines from a file, a CSV file, a list
 * or an SQL query. Those run actions print each line as Run: before running it, count errors and
 * successes, stop after a failure unless --continue is given, and under --simulate only print the
 * lines.
 */
package com.galdalin.trello.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.Test;
import org.swift.common.cli.CliClient.ExitCode;

/**
 * The actions that need no server: help, client information and the runs of action lines.
 */
public class ClientRunTest extends ClientTestSupport {

    @Test
    public void helpListsEveryAction() {
        run("--help");
        assertEquals(ExitCode.SUCCESS, code);
        assertTrue(output.startsWith("Usage: trello"));
        // Each action must start a help line and be followed by " - "; runFromTeamMemberList must
        // not appear anywhere in the help.
        for (String action : new String[] {"getClientInfo", "validateLicense", "runFromSql", "runFromMemberList", "runFromBoardList",
                "addMembers", "getTeamList", "copyBoard"}) {
            assertTrue(action, output.contains("\n" + action + " - "));
        }
        assertFalse(output.contains("runFromTeamMemberList"));
    }

    @Test
    public void unknownOptionPrintsUsageAndFails() {
        // An unknown option prints the usage and gives PARAMETER_PROBLEM, while an unknown action
        // gives CLIENT_EXCEPTION.
        run("--bogus");
        assertEquals(ExitCode.PARAMETER_PROBLEM, code);
        assertTrue(output.contains("Usage: trello"));
    }

    @Test
    public void clientInfoNeedsNoToken() {
        // getClientInfo succeeds with no --token given.
        assertTrue(run("--action", "getClientInfo").contains("Client: trello"));
        assertEquals(ExitCode.SUCCESS, code);
    }

    @Test
    public void otherActionsNeedToken() {
        // Any token string is accepted here because no server is contacted; these actions print
        // NA.
        assertTrue(run("--action", "validateLicense", "--token", "abc").contains("NA"));
        assertEquals(ExitCode.SUCCESS, code);
        run("--action", "getServerInfo", "--outputFormat", "2", "--dateFormat", "yyyy", "--token", "abc");
        assertSuccess("NA");
        // Without --token the same action fails with a missing parameter and CLIENT_EXCEPTION.
        assertTrue(run("--action", "getServerInfo").contains("Missing required parameter: token"));
        assertEquals(ExitCode.CLIENT_EXCEPTION, code);
    }

    @Test
    public void unknownActionFails() {
        // The invalid action is reported in upper case.
        assertTrue(run("-a", "bogus", "-t", "abc").contains("Invalid action specified: BOGUS"));
        assertEquals(ExitCode.CLIENT_EXCEPTION, code);
    }

    @Test
    public void runSkipsCommentsAndBlankLines() throws Exception {
        // The file has a comment line, a blank line and an indented line; only the two action
        // lines run, and the indented one is printed trimmed.
        String file = file("# comment\n--action getClientInfo\n\n  --action validateLicense\n");
        run("-a", "run", "-f", file, "-t", "abc");
        assertEquals(ExitCode.SUCCESS, code);
        assertTrue(output.contains("Run: --action validateLicense\nNA"));
        assertTrue(output.contains("2 actions were successful"));
    }

    @Test
    public void runStopsAtFailedLineUnlessContinue() throws Exception {
        // The first line fails, so without --continue the second never runs; with --continue it
        // runs, but the exit code still reports the error.
        String file = file("--action bogus\n--action getClientInfo\n");
        run("-a", "run", "-f", file, "-t", "abc");
        assertEquals(ExitCode.CLIENT_EXCEPTION, code);
        assertTrue(output.contains("Run completed with 1 errors and 0 successful actions."));
        run("-a", "run", "-f", file, "-t", "abc", "--continue");
        assertEquals(ExitCode.CLIENT_EXCEPTION, code);
        assertTrue(output.contains("Run completed with 1 errors and 1 successful actions."));
    }

    @Test
    public void simulateRunsNothing() throws Exception {
        // The bad line is printed but not run, so no invalid-action message appears and the exit
        // code is success.
        run("-a", "run", "-f", file("--action bogus\n"), "-t", "abc", "--simulate");
        assertEquals(ExitCode.SUCCESS, code);
        assertTrue(output.contains("Run: --action bogus"));
        assertFalse(output.contains("Invalid action"));
    }

    @Test
    public void findReplacePairAppliesOnceToLineWithCommon() throws Exception {
        // --common's value --quiet is appended to the line, and the replacement of one by one more
        // is applied once, not again to the one inside its own result.
        run("-a", "run", "-f", file("--action getClientInfo --name one\n"), "--common", "--quiet", "--findReplace", "one:one more",
            "--simulate", "-t", "abc");
        assertSuccess("Run: --action getClientInfo --name one more --quiet\n");
    }

    @Test
    public void runFromCsvMakesLineOfEachRow() throws Exception {
        // The header row gives option names and each later row becomes one line; the quoted field
        // holding a comma and doubled quotes becomes one value with escaped quotes, and the empty
        // name in the last row is left out.
        run("-a", "runFromCsv", "-f", file("action,name\ngetClientInfo,\"x, \"\"y\"\"\"\nvalidateLicense,\n"), "-t", "abc");
        assertEquals(ExitCode.SUCCESS, code);
        assertTrue(output.contains("Run: --action \"getClientInfo\" --name \"x, \\\"y\\\"\"\n"));
        assertTrue(output.contains("Run: --action \"validateLicense\"\nNA"));
        assertTrue(output.contains("2 actions were successful"));
    }

    @Test
    public void runFromListReplacesEntry() {
        // --list splits on commas outside single quotes, so the second entry is validate,License;
        // @entry@ takes each entry, and --findReplace, quoted the same way, maps that entry to
        // validateLicense before it runs.
        run("-a", "runFromList", "--list", "getClientInfo,'validate,License'", "--common", "--action @entry@",
            "--findReplace", "'validate,License:validateLicense'", "-t", "abc");
        assertEquals(ExitCode.SUCCESS, code);
        assertTrue(output.contains("Run: --action validateLicense"));
        assertTrue(output.contains("2 actions were successful"));
    }

    @Test
    public void runFromSqlMakesLineOfEachRow() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the H2 in-memory database after its connection closes, so the
        // last query still reaches the same database.
        String url = "jdbc:h2:mem:runs;DB_CLOSE_DELAY=-1";
        try (Connection connection = DriverManager.getConnection(url)) {
            // The column names are quoted to keep their lower case, since they become the option
            // names in the generated lines.
            connection.createStatement().execute("create table lines (\"action\" varchar(40), \"name\" varchar(40))");
            connection.createStatement().execute("insert into lines values ('getClientInfo', 'a'), ('validateLicense', null)");
            run("-a", "runFromSql", "--url", url, "--sql", "select * from lines", "-t", "abc");
        }
        assertEquals(ExitCode.SUCCESS, code);
        assertTrue(output.contains("Run: --action \"getClientInfo\" --name \"a\""));
        assertTrue(output.contains("2 actions were successful"));
        // A query on a table that does not exist ends the action with a database error and
        // CLIENT_EXCEPTION.
        run("-a", "runFromSql", "--url", url, "--sql", "select * from missing", "-t", "abc");
        assertEquals(ExitCode.CLIENT_EXCEPTION, code);
        assertTrue(output.contains("Database error"));
    }
}

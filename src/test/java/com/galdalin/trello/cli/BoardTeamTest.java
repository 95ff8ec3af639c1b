/*
 * Drives the board and team actions through remote, which adds the token and runs the client
 * against the local server that StandInTestSupport starts before each test, and checks the exit
 * code and printed text. Each test creates its own boards and teams, reads new ids back from the
 * output with lastId, and reuses names as lookup keys. The assertions fix the message wording, CSV
 * headers and visibility names that users see, so a change to any of those texts must be matched
 * here.
 */
package com.galdalin.trello.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * The board and team actions against the stand-in server.
 */
public class BoardTeamTest extends StandInTestSupport {

    @Test
    public void addBoardWithOptions() {
        // Team visibility needs a team, so one is added first; the name Dev Team yields the team
        // name devteam that --team refers to next.
        remote("-a", "addTeam", "--name", "Dev Team");
        // Team is given in mixed case; toVisibility trims and ignores case, and getBoard later
        // reports the user name team rather than the API value org.
        remote("-a", "addBoard", "--name", "Plans", "--description", "Next steps", "--team", "devteam", "--visibility", "Team");
        assertSuccess("Board \"Plans\" added with id ");
        remote("-a", "getBoard", "--board", lastId());
        assertSuccess("Description: Next steps\n");
        // The four leading spaces come from Preferences.appendFormattedOutput at indent 1, so
        // visibility is printed inside the nested preferences block.
        assertTrue(output.contains("    Visibility: team\n"));
        remote("-a", "addBoard", "--name", "Open", "--visibility", "public");
        // The board named Open is found by name here, not by the id its add message reported.
        remote("-a", "getBoard", "--board", "Open");
        assertSuccess("    Visibility: public\n");
    }

    @Test
    public void addBoardErrors() {
        // Team visibility without --team fails before any request is made.
        remote("-a", "addBoard", "--name", "X", "--visibility", "team", "--verbose");
        assertFailure("A valid team must be provided if requesting team visibility.");
        // A sent request would print a Request: line under --verbose, so its absence shows the
        // check ran before contacting the server.
        assertFalse(output.contains("Request:"));
        // secret is not a user name; the message lists the names from VISIBILITY.getListOfValues
        // in declaration order.
        remote("-a", "addBoard", "--name", "X", "--visibility", "secret");
        assertFailure("Valid values are private, team, public.");
        // With no name at all the action fails, and the message names both parameters.
        remote("-a", "addBoard");
        assertFailure("Missing required parameter: name or board.");
    }

    @Test
    public void boardListSubsetsAndFiles() throws Exception {
        for (String name : new String[] {"Alpha", "Beta", "Gamma"}) {
            remote("-a", "addBoard", "--name", name);
        }
        remote("-a", "getBoardList");
        // The count line comes first, then the five-column CSV header, before any row.
        assertSuccess("3 boards in list\n\"Id\",\"Name\",\"Description\",\"URL\",\"Short URL\"\n");
        // The regex keeps Alpha and Beta, and --limit 1 cuts that to one row, which the next check
        // shows is Alpha.
        remote("-a", "getBoardList", "--regex", "[AB].*", "--limit", "1");
        assertSuccess("1 boards in list");
        assertTrue(output.contains("\"Alpha\""));
        String file = folder.getRoot() + "/boards.csv";
        // This write creates the file with a header and three rows; the append run adds one row
        // for Beta and no second header, giving 1 + 3 + 1 = 5 lines.
        remote("-a", "getBoardList", "--file", file);
        remote("-a", "getBoardList", "--file", file, "--append", "--regex", "Beta");
        assertSuccess("1 boards in list appended to file: " + file);
        String csv = new String(Files.readAllBytes(Paths.get(file)));
        assertEquals(5, csv.split("\n").length);
        // Equal first and last positions of the Id column show the header appears only once in the
        // file.
        assertEquals(csv.indexOf("\"Id\""), csv.lastIndexOf("\"Id\""));
    }

    @Test
    public void getBoardByNameAndId() {
        remote("-a", "addBoard", "--name", "Alpha");
        String id = lastId();
        remote("-a", "getBoard", "--board", "Alpha");
        assertSuccess("Id: " + id);
        remote("-a", "getBoard", "--board", id);
        assertSuccess("Name: Alpha");
        // An unknown name fails with a not-found message that quotes the name.
        remote("-a", "getBoard", "--board", "Nope");
        assertFailure("Board not found with name \"Nope\".");
        // A second board with the same name makes the name lookup fail as ambiguous, though lookup
        // by id would still work.
        remote("-a", "addBoard", "--name", "Alpha");
        remote("-a", "getBoard", "--board", "Alpha");
        assertFailure("More than one board with name \"Alpha\" found.");
    }

    @Test
    public void copyBoardTakesSource() {
        remote("-a", "addBoard", "--name", "Source", "--description", "Shared", "--visibility", "public");
        remote("-a", "copyBoard", "--board", "Source", "--name", "Copy");
        assertSuccess("Board \"Copy\" added with id ");
        assertTrue(output.contains(" based on \"Source\"."));
        // The copy is read back by the id its add message reports; its description and public
        // visibility match the source, though copyBoard was given only a new name.
        remote("-a", "getBoard", "--board", lastId());
        assertSuccess("Description: Shared\n");
        assertTrue(output.contains("Visibility: public"));
    }

    @Test
    public void removeBoard() {
        remote("-a", "addBoard", "--name", "Old");
        String id = lastId();
        remote("-a", "addBoard", "--name", "Older");
        remote("-a", "removeBoard", "--board", "Older");
        assertSuccess("Board \"Older\" removed.");
        // The earlier board is removed by its id, while Older was removed by name.
        remote("-a", "removeBoard", "--board", id);
        assertSuccess("removed.");
        // A second removal by the same id fails; --continue turns the same not-found case into
        // success with Ignore appended.
        remote("-a", "removeBoard", "--board", id);
        assertFailure("Board not found with id " + id + ".");
        remote("-a", "removeBoard", "--board", id, "--continue");
        assertSuccess("Board not found with id " + id + ". Ignore.");
        remote("-a", "getBoardList");
        // Both boards are gone, so the list is empty.
        assertSuccess("0 boards in list");
    }

    @Test
    public void teamActions() {
        // The team name is derived from the given name: Dev Team becomes devteam, and a second
        // team with the same name gets devteam1, so team names stay distinct.
        remote("-a", "addTeam", "--name", "Dev Team", "--displayName", "Developers", "--description", "Devs", "--url", "http://dev.test");
        assertSuccess("Team \"Dev Team\" added with name \"devteam\" and id ");
        String id = lastId();
        remote("-a", "addTeam", "--name", "Dev Team");
        assertSuccess("added with name \"devteam1\"");
        remote("-a", "getTeamList", "--regex", "Dev.*");
        assertSuccess("2 teams in list\n\"Id\",\"Name\",\"Display Name\",\"Description\",\"Visibility\",\"URL\"\n");
        // --limit 1 keeps only the first team; its visibility column shows private although no
        // visibility was given, and devteam1 is left out.
        remote("-a", "getTeamList", "--limit", "1");
        assertSuccess("\"devteam\",\"Developers\",\"Devs\",\"private\",\"http://dev.test\"");
        assertFalse(output.contains("devteam1"));
        // The team is found by its name, its display name or its id, and all three give the same
        // record.
        for (String team : new String[] {"devteam", "Developers", id}) {
            remote("-a", "getTeam", "--team", team);
            assertSuccess("Id: " + id + "\nName: devteam\nDisplay name: Developers\n");
        }
        remote("-a", "removeTeam", "--team", "devteam1");
        assertSuccess("Team \"devteam1\" removed.");
        // The first team is removed by id, after which its name no longer resolves.
        remote("-a", "removeTeam", "--team", id);
        assertSuccess("removed.");
        remote("-a", "removeTeam", "--team", "devteam");
        assertFailure("Team not found with name \"devteam\".");
        // --continue reports the missing team with Ignore and succeeds.
        remote("-a", "removeTeam", "--team", "devteam", "--continue");
        assertSuccess("Team not found with name \"devteam\". Ignore.");
        remote("-a", "getTeam", "--team", id);
        assertFailure("Team not found with id");
    }

    @Test
    public void runFromBoardList() throws Exception {
        for (String name : new String[] {"Alpha", "Beta", "Gamma"}) {
            remote("-a", "addBoard", "--name", name);
        }
        // --common gives one action line run for each board that passes --regex; @boardId@ becomes
        // each board's id, so Alpha and Beta run and Gamma is skipped.
        remote("-a", "runFromBoardList", "--common", "--action getBoard --board @boardId@", "--regex", "[AB].*");
        assertSuccess("2 actions were successful");
        assertTrue(output.contains("Name: Beta"));
        // -f supplies the lines from a file instead of --common; --simulate only prints each line
        // with @board@ replaced by the board name, and --limit 1 keeps only Alpha.
        remote("-a", "runFromBoardList", "-f", file("--action getBoard --board @board@\n"), "--limit", "1", "--simulate");
        assertSuccess("Run: --action getBoard --board Alpha\nRun completed successfully. 1 actions");
        // A second Beta makes the name ambiguous: without --continue the run stops at the first
        // Beta after Alpha succeeds, giving 1 error and 1 success; with --continue all four boards
        // run and both Beta lines fail, giving 2 and 2.
        remote("-a", "addBoard", "--name", "Beta");
        remote("-a", "runFromBoardList", "--common", "--action getBoard --board @board@");
        assertFailure("Run completed with 1 errors and 1 successful actions.");
        remote("-a", "runFromBoardList", "--common", "--action getBoard --board @board@", "--continue");
        assertFailure("Run completed with 2 errors and 2 successful actions.");
    }

    @Test
    public void runFromTeamListWritesOneFile() throws Exception {
        for (String name : new String[] {"red", "blue"}) {
            remote("-a", "addTeam", "--name", name);
            remote("-a", "addBoard", "--name", name);
        }
        // The file starts with old content so that --clearFileBeforeAppend can be seen to empty it
        // once, before the first team's append.
        String file = file("old content\n");
        // Each team runs getBoardList appending to the same file with its own name as the regex,
        // so one board row is added per team.
        remote("-a", "runFromTeamList", "--common", "--action getBoardList --file " + file + " --append --regex @team@",
            "--clearFileBeforeAppend");
        assertSuccess("2 actions were successful");
        String csv = new String(Files.readAllBytes(Paths.get(file)));
        assertTrue(csv, csv.startsWith("\"Id\",\"Name\",\"Description\",\"URL\",\"Short URL\"\n\""));
        // One header and two rows make three lines, showing the header was written once and the
        // old content was cleared.
        assertEquals(csv, 3, csv.split("\n").length);
        // @teamId@ becomes each matching team's id; only blue passes b.*, so one action runs.
        remote("-a", "runFromTeamList", "--common", "--action getTeam --team @teamId@", "--regex", "b.*");
        assertSuccess("Name: blue");
        assertTrue(output.contains("1 actions were successful"));
    }

    @Test
    public void verboseMasksToken() {
        // --verbose prints the request; the token in it is cut to its first four characters
        // followed by ***, and the full token never appears.
        remote("-a", "addBoard", "--name", "Alpha", "--verbose");
        assertSuccess("Request: POST http://127.0.0.1:");
        assertTrue(output.contains("\"token\":\"0123***\""));
        assertFalse(output.contains(TOKEN));
    }
}

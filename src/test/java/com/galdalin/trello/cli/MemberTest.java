/*
 * Exercises adding, listing, reading and removing members of a team and a board through remote,
 * against the local server started for each test. Before each test a team devteam and a board
 * Plans are added and two members are added to the team by email and full name, so every test
 * starts from that state. Members are named by email, username or id, and ids are cut from
 * getMember output as the 24 characters after Id:.
 */
package com.galdalin.trello.cli;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The member actions against the stand-in server, on the team "devteam" and the board "Plans".
 */
public class MemberTest extends StandInTestSupport {

    @Before
    public void addTeamAndBoard() {
        remote("-a", "addTeam", "--name", "Dev Team");
        remote("-a", "addBoard", "--name", "Plans");
        // Entries are comma separated, each as email:full name; the single quotes keep the comma
        // inside the second full name from splitting that entry.
        remote("-a", "addMembers", "--team", "devteam", "--members", "jane@example.com:Jane Doe,'carol@example.com:Smith, Carol'");
    }

    @Test
    public void addMembersToTeam() {
        // This checks the setup's output: each added member gets its own line before the count.
        assertSuccess("Smith, Carol added to team \"devteam\".\n2 members added to team \"devteam\".");
        remote("-a", "addMembers", "--team", "devteam", "--members", "jane,bob@example.com", "--type", "admin");
        assertSuccess("2 members added to team \"devteam\".");
        // observer is refused for a team, and the message lists only the types valid for teams.
        remote("-a", "addMembers", "--team", "devteam", "--members", "jane", "--type", "observer");
        assertFailure("Invalid type: observer. Valid values for team members are admin, normal.");
        remote("-a", "getMemberList", "--team", "devteam");
        assertSuccess("4 members in list");
    }

    @Test
    public void addMembersToBoard() {
        remote("-a", "getMember", "--name", "carol");
        // The id is the 24 characters after the first Id: in getMember's output.
        String carolId = output.split("Id: ")[1].substring(0, 24);
        // Board members can be named by username, id, or a new email with a name, and observer is
        // valid for boards.
        remote("-a", "addMembers", "--board", "Plans", "--members", "jane," + carolId + ",dan@example.com:Dan", "--type", "observer");
        assertSuccess("3 members added to board \"Plans\".");
        // The board's owner is already a member, so that entry is reported and not counted.
        remote("-a", "addMembers", "--board", "Plans", "--members", "owner");
        assertSuccess("Stand-in Owner is already a member.\n0 members added to board \"Plans\".");
        remote("-a", "getMemberList", "--board", "Plans");
        assertSuccess("4 members in list");
    }

    @Test
    public void getMemberList() {
        // --regex matches the member name and --limit caps the rows; the row shows an empty email
        // column and member type ghost for a member added by email.
        remote("-a", "getMemberList", "--team", "devteam", "--regex", "Smith.*", "--limit", "1");
        assertSuccess("1 members in list\n\"Id\",\"Name\",\"Username\",\"Email\",\"Member Type\",\"Confirmed\",\"Status\",\"URL\"\n");
        assertTrue(output.contains("\"Smith, Carol\",\"carol\",\"\",\"ghost\""));
        remote("-a", "getMemberList", "--board", "Plans");
        assertSuccess("1 members in list");
        // Without a team or a board the list fails with a missing parameter.
        remote("-a", "getMemberList");
        assertFailure("Missing required parameter: team or board.");
    }

    @Test
    public void getMemberByIdUsernameOrEmail() {
        remote("-a", "getMember", "--name", "jane@example.com");
        // The member is found by email, yet its Email line prints empty.
        assertSuccess("Full name: Jane Doe\nUsername: jane\nEmail: \nInitials: JD\nMember type: ghost\n");
        String id = output.split("Id: ")[1].substring(0, 24);
        remote("-a", "getMember", "--name", "jane");
        assertSuccess("Id: " + id);
        remote("-a", "getMember", "--name", id);
        assertSuccess("Username: jane");
    }

    @Test
    public void removeMembers() {
        remote("-a", "removeMembers", "--team", "devteam", "--members", "jane");
        assertSuccess("Jane Doe removed from team \"devteam\".");
        // The first entry is no longer a member and fails, yet the second is still removed and
        // both counts are reported, ending with CLIENT_EXCEPTION.
        remote("-a", "removeMembers", "--team", "devteam", "--members", "jane,carol");
        assertFailure("Jane Doe is not a member. \n");
        assertTrue(output.contains("1 members not removed. 1 members removed from team \"devteam\"."));
        // With --continue the same case prints Ignore, succeeds, and is counted apart as not a
        // member.
        remote("-a", "removeMembers", "--team", "devteam", "--members", "jane", "--continue");
        assertSuccess("Jane Doe is not a member. Ignore.\n0 members removed from team \"devteam\". 1 entries were not members.");
        remote("-a", "addMembers", "--board", "Plans", "--members", "jane");
        // A member added to the board by username is removed by email.
        remote("-a", "removeMembers", "--board", "Plans", "--members", "jane@example.com");
        assertSuccess("1 members removed from board \"Plans\".");
    }

    @Test
    public void runFromMemberList() {
        // @memberId@ becomes each matching member's id; the regex selects two team members, and
        // --quiet is kept in every generated line.
        remote("-a", "runFromMemberList", "--team", "devteam", "--common", "--action getMember --name @memberId@ --quiet",
            "--regex", ".*e.*");
        assertSuccess("Full name: Jane Doe");
        assertTrue(output.contains("Full name: Stand-in Owner"));
        assertTrue(output.contains("2 actions were successful"));
        // @team@ is not replaced in a member list run, so it is printed unchanged, while @member@
        // becomes the board member's full name.
        remote("-a", "runFromMemberList", "--board", "Plans", "--common", "--action getTeam --team @team@", "--simulate");
        assertSuccess("Run: --action getTeam --team @team@\n");
        remote("-a", "runFromMemberList", "--board", "Plans", "--common", "--action getMember --name @member@", "--simulate");
        assertSuccess("Run: --action getMember --name Stand-in Owner\n");
        assertFalse(output.contains("@member@"));
    }
}

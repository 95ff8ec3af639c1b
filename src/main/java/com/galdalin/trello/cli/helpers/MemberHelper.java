/*
 * Adds, removes, looks up and lists the members of a team (organization) or a board through REST
 * calls, and runs command-file lines once for each listed member. The command-level methods
 * resolve team or board names through the client's team and board helpers, and they parse the
 * member argument with getList. They then pass the work to list methods that tally results in
 * TrackingCounts and build a summary, which is thrown as a ClientException when any entry failed.
 * Failures are classified by reading the client's remote helper, which holds the response code and
 * data of the last request.
 */
package com.galdalin.trello.cli.helpers;

import com.galdalin.trello.cli.TrelloClient;
import com.galdalin.trello.cli.objects.RemoteBoard;
import com.galdalin.trello.cli.objects.RemoteMember;
import com.galdalin.trello.cli.objects.RemoteTeam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.CsvUtilities;
import org.swift.common.cli.helpers.DefaultRemoteHelper;
import org.swift.common.cli.objects.TrackingCounts;

public class MemberHelper extends Helper {

    public MemberHelper(TrelloClient client) {
        super(client);
    }

    /**
     * Add members to team/board.
     *
     * @param teamIdOrName  ID or name of team
     * @param boardIdOrName ID of board
     * @param members       list of members to add. Expect comma delimited list that may contain same delimiter within
     *                      single quotes, e.g., 'Joe Smith','Smith, Joe'. Member can be provided in one of several
     *                      ways: id, username, email:name, email
     * @param inType        type of member's role
     * @return client output string.
     */
    public String addMembers(String teamIdOrName, String boardIdOrName, String members, String inType)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        // regardless of the type, if both team and board id provided, just pick the team
        boolean isTeam = StringUtils.isNotBlank(teamIdOrName);
        // The role string is resolved together with whether the target is a team, because getType
        // receives both.
        RemoteMember.TYPE type = RemoteMember.TYPE.getType(inType, isTeam);
        // Exactly one of team and board ends up non-null, and the null one tells the later methods
        // which endpoint to call.
        RemoteTeam team = isTeam ? client.getTeamHelper().getTeamInternal(teamIdOrName) : null;
        RemoteBoard board = isTeam ? null : client.getBoardHelper().getBoardInternal(boardIdOrName);
        // getList may make one lookup request per entry before anything is added.
        List<RemoteMember> list = getList(members);

        // upload helper
        TrackingCounts tracking = addMembers(team, board, list, type);

        // create finished message
        String message = (tracking.getBadCount() == 0 ? "" : tracking.getBadCount() + " members not added. ");
        // Example: with 2 failures and 3 successes on a board the message reads "2 members not
        // added. 3 members added to board " followed by the quoted board name.
        message += tracking.getGoodCount() + " members added to ";
        message += isTeam ? "team " : "board ";
        message += CliUtils.quoteString(isTeam ? team.getName() : board.getName()) + ".";
        // "Already a member" outcomes are counted as other, not bad, so they never turn the
        // summary into an exception.
        if (tracking.getBadCount() > 0) {
            throw new CliClient.ClientException(message);
        }

        return message;
    }

    public TrackingCounts addMembers(RemoteTeam team, RemoteBoard board, List<RemoteMember> list,
                                     RemoteMember.TYPE type)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        TrackingCounts tracking = new TrackingCounts();

        // Quiet hides only success lines, while failures and already-member notices are always
        // printed.
        boolean quiet = client.getJsapResult().userSpecified("quiet");
        for (RemoteMember member : list) {
            // add since exception wasn't thrown
            try {
                // Exceptions are caught per member, so one failing entry does not stop the rest of
                // the list.
                String message = addMember(team, board, member, type);
                if (!quiet) {
                    client.getOut().println(message);
                }
                tracking.addGood();
            } catch (CliClient.RemoteRestException | CliClient.ClientException e) {
                // see if 'not enough admins' message (not real bad slash unusual)
                if (client.getRemoteHelper().getResponseCode() == 403 &&
                        client.getRemoteHelper().getResponseData().startsWith("Not enough admins")) {
                    // A 403 response whose body starts with "Not enough admins" is reported as an
                    // existing member. This check reads the remote helper's record of the failed
                    // request, so no other request may run between the failure and this test.
                    tracking.addOther();
                    client.getOut().
                            println((member.getName() != null ? member.getName() : member.getEmail()) +
                                    " is already a member.");
                } else {
                    tracking.addBad();
                    client.getOut().println(e.getMessage());
                }
            }
        }

        return tracking;
    }

    //// add member ////

    /**
     * Add member to team or board.
     * <p>
     * PUT /1/organizations/[team id]/members/[member id]
     * {
     * "email":"MEMBER-EMAIL",
     * "fullName":"MEMBER-FULL-NAME",
     * "type":"normal"
     * }
     */
    public String addMember(RemoteTeam team, RemoteBoard board, RemoteMember member, RemoteMember.TYPE inType)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        // Team wins when both are given, and board must be non-null whenever team is null.
        String request = team != null ? "/organizations/" + team.getId() : "/boards/" + board.getId();
        request += "/members";
        JSONObject json = getStandardPostJson();

        RemoteMember.TYPE type = inType;
        // An entry with an id goes to the member-specific path and sends idMember, and its own
        // type overrides the requested role. An email-only entry goes to the collection path. An
        // entry with neither fails before any request is sent.
        if (member.getId() != null) {
            request += "/" + member.getId();
            json.put("idMember", member.getId());
            if (member.getType() != null) {
                type = member.getType();
            }
        } else if (member.getEmail() != null) {
            json.put("email", member.getEmail());
        } else {
            throw new CliClient.ClientException("Unable to add member due to missing information.");
        }

        json.put("fullName", member.getName());
        json.put("type", type.toString());
        // Any REST error propagates to the list method, which decides whether it counts as bad or
        // other.
        restRequest(DefaultRemoteHelper.RequestType.PUT, request, null, json);

        return member.getName() + " added to " + (team != null ? "team " : "board ") +
                CliUtils.quoteString(team != null ? team.getName() : board.getName()) + ".";
    }

    //// remove member ////

    /**
     * Remove member from team.
     *
     * @param allowContinue if true and member unknown, just add to others count.
     * @return client output string
     */
    public String removeMembers(String teamIdOrName, String boardIdOrName, String members, boolean allowContinue)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        // regardless of the type, if both team and board id provided, just pick the team
        boolean isTeam = StringUtils.isNotBlank(teamIdOrName);
        // As with adding, a given team takes precedence and the board is only resolved when no
        // team is named.
        RemoteTeam team = isTeam ? client.getTeamHelper().getTeamInternal(teamIdOrName) : null;
        RemoteBoard board = isTeam ? null : client.getBoardHelper().getBoardInternal(boardIdOrName);
        List<RemoteMember> list = getList(members);

        // upload helper
        TrackingCounts tracking = removeMembers(team, board, list, allowContinue);

        // create finished message
        String message = (tracking.getBadCount() == 0 ? "" : tracking.getBadCount() + " members not removed. ");
        message += tracking.getGoodCount() + " members removed from ";
        message += isTeam ? "team " : "board ";

        message += CliUtils.quoteString(isTeam ? team.getName() : board.getName()) + ".";

        // Other counts only grow when allowContinue is set, so this note never appears otherwise.
        if (tracking.getOtherCount() > 0) {
            message += " " + tracking.getOtherCount() + " entries were not members.";
        }

        if (tracking.getBadCount() > 0) {
            throw new CliClient.ClientException(message);
        }

        return message;
    }

    public TrackingCounts removeMembers(RemoteTeam team, RemoteBoard board, List<RemoteMember> list,
                                        boolean allowContinue)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        TrackingCounts tracking = new TrackingCounts();

        boolean quiet = client.getJsapResult().userSpecified("quiet");
        // The full current membership is fetched once, with no limit and no pattern, and each
        // entry is then checked against this snapshot.
        List<RemoteMember> memberList = getMemberListInternal(team, board, Integer.MAX_VALUE, null);

        for (RemoteMember member : list) {
            // if don't find member, see if this is okay (for dynamic command files)
            // An entry given by id or username holds the server's record, which may have no email.
            RemoteMember testMember = getMember(member.getId() != null ? member.getId() : member.getEmail(), false);
            // testMember is null when the lookup fails, because getMember is called with false. A
            // found member whose id is missing from the snapshot is treated the same way. The
            // notice is suppressed only when both quiet and allowContinue are set.
            if (testMember != null && RemoteMember.find(testMember.getId(), memberList) == null) {
                if (!quiet || !allowContinue) {
                    client.getOut().println((StringUtils.isNotBlank(member.getEmail()) ? member.getEmail() : member.getName()) + " is not a member. " +
                            (allowContinue ? "Ignore." : ""));
                }
                testMember = null;
            }

            // Unknown entries and non-members skip the DELETE; they count as other when continuing
            // is allowed and as bad otherwise.
            if (testMember == null) {
                if (allowContinue) {
                    tracking.addOther();
                } else {
                    tracking.addBad();
                }
                continue;
            }

            // The server record replaces the parsed entry so removeMember has a real id for the
            // path and a name for the message.
            member = testMember;
            try {
                String message = removeMember(team, board, member);
                if (!quiet) {
                    client.getOut().println(message);
                }
                tracking.addGood();
            } catch (CliClient.RemoteRestException | CliClient.ClientException e) {
                tracking.addBad();
                client.getOut().println(e.getMessage());
            }
        }

        return tracking;
    }

    /**
     * Remove member from team/board.
     * <p>
     * DELETE /1/organizations/[team id]/members/[member id]
     * DELETE /1/boards/[board id]/members/[member id]
     */
    public String removeMember(RemoteTeam team, RemoteBoard board, RemoteMember member)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        String request = team != null ? "/organizations/" + team.getId() : "/boards/" + board.getId();
        request += "/members/" + member.getId();
        JSONObject json = getStandardPostJson();
        // The DELETE carries the standard post JSON as its body.
        restRequest(DefaultRemoteHelper.RequestType.DELETE, request, null, json);

        return member.getName() + " removed from " + (team != null ? "team " : "board ") +
                CliUtils.quoteString(team != null ? team.getName() : board.getName()) + ". Member id was " +
                member.getId() + ".";
    }

    //// member //// 

    /**
     * Get member information.
     */
    public String getMember(String id)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        // Passing true makes a failed lookup throw, so member is non-null when formatting runs.
        RemoteMember member = getMember(id, true);

        StringBuilder outString = new StringBuilder();
        member.appendFormattedOutput(outString);

        return client.standardFinishNew("Member information", outString);
    }

    /**
     * On a RemoteRestException this returns null when allowThrowException is false, whereas a
     * ClientException always propagates.
     */
    public RemoteMember getMember(String idOrEmail, boolean allowThrowException)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        String request = "/members/" + idOrEmail;
        Map<String, String> theseParameters = getStandardParameterMap();
        theseParameters.put("fields",
                                "email,bio,bioData,confirmed,fullName,initials,memberType,status,url,username");

        RemoteMember member = null;

        try {
            restRequest(DefaultRemoteHelper.RequestType.GET, request, theseParameters, null);
            // The member is built from the JSON of the response just received.
            member = new RemoteMember(client.getRemoteHelper().getResponseJson());
        } catch (CliClient.RemoteRestException e) {
            if (allowThrowException) {
                throw e;
            }
        }

        return member;
    }

    /**
     * Get member list.
     */
    public String getMemberList(String teamIdOrName, String boardIdOrName, int limit, Pattern pattern)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        // Unlike add and remove, this method may resolve both a team and a board, and
        // getMemberListInternal then queries the team.
        RemoteTeam team = StringUtils.isBlank(teamIdOrName) ? null : client.getTeamHelper().
                getTeamInternal(teamIdOrName);
        RemoteBoard board = StringUtils.isBlank(boardIdOrName) ? null : client.getBoardHelper().
                getBoardInternal(boardIdOrName);

        List<RemoteMember> list = getMemberListInternal(team, board, limit, pattern);

        StringBuilder outString = new StringBuilder();

        // The CSV header is left out when appending to an existing file, so that file keeps a
        // single header row.
        if (!client.isExistingFileWithAppend()) {
            RemoteMember.appendCsvHeader(outString);
            outString.append("\n");
        }

        for (RemoteMember member : list) {
            member.appendCsv(outString);
            outString.append("\n");
        }

        String message = list.size() + " members in list";

        return client.standardFinishNew(message, list.size() > 0, outString);
    }

    /**
     * Get member list of team or board.
     * <p>
     * GET /1/organizations/[organization id]/members
     * GET /1/boards/[board id]/members
     */
    public List<RemoteMember> getMemberListInternal(RemoteTeam team, RemoteBoard board, int limit, Pattern pattern)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        String request = team != null ? "/organizations/" + team.getId() : "/boards/" + board.getId();
        request += "/members";
        Map<String, String> theseParameters = getStandardParameterMap();
        theseParameters.put("fields",
                "email,bio,bioData,confirmed,fullName,initials,memberType,status,url,username");

        restRequest(DefaultRemoteHelper.RequestType.GET, request, theseParameters, null);

        List<RemoteMember> list = new ArrayList<>();
        JSONArray array = client.getRemoteHelper().getResponseJsonArray();
        // Array items that are not JSON objects are skipped.
        for (Object item : array) {
            if (item instanceof JSONObject) {
                RemoteMember member = new RemoteMember((JSONObject) item);
                // matches() requires the pattern to cover the whole name, not just part of it.
                if (pattern == null || pattern.matcher(member.getName()).matches()) {
                    list.add(member);
                }
            }
            // Example: with a limit of 2, the loop stops right after the second matching member is
            // added, and non-matching items never end it.
            if (list.size() >= limit) {
                break;
            }
        }

        // Sorting happens after the limit is applied, so the limit picks members in server order
        // and only those are ordered by name.
        Collections.sort(list, new Comparator<RemoteMember>() {
            @Override
            public int compare(RemoteMember p1, RemoteMember p2) {
                return p1.getName().compareTo(p2.getName());
            }
        });

        return list;
    }

    /**
     * Run lines from member listing with replacement values.
     */
    public String runFromMemberList(String teamIdOrName, String boardIdOrName, int limit, Pattern pattern)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        TrackingCounts tracking = new TrackingCounts();

        // read file
        String fileString = "";
        String fileName = client.getFileParameter();
        // With no file, the text stays empty and splitting it yields a single empty line.
        boolean usingFile = !fileName.equals("");

        if (usingFile) {
            fileString = client.getFileAsString(fileName, client.getString("encoding"));
        }

        String[] lines = fileString.split("\n");

        boolean quiet = client.getJsapResult().userSpecified("quiet");
        boolean simulate = client.getJsapResult().userSpecified("simulate");
        boolean continueOnError = client.getJsapResult().userSpecified("continue");

        RemoteTeam team = StringUtils.isBlank(teamIdOrName) ? null : client.getTeamHelper().
                getTeamInternal(teamIdOrName);
        RemoteBoard board = StringUtils.isBlank(boardIdOrName) ? null : client.getBoardHelper().
                getBoardInternal(boardIdOrName);

        // The limit and pattern narrow the members that the lines are run for.
        List<RemoteMember> list = getMemberListInternal(team, board, limit, pattern);

        for (RemoteMember member : list) {
            // Once any line has failed, later members are skipped unless continue was given, while
            // the remaining lines of the current member still run.
            if (tracking.noBad() || continueOnError) {
                // Each member's name and id go under the member and memberId replacement keys. They
                // stay set after the loop ends.
                client.getReplaceMap().put("member", member.getName());
                client.getReplaceMap().put("memberId", member.getId());

                for (String line : lines) {
                    line = line.trim();

                    // findReplace runs again after updateLineWithCommon, so placeholders added by
                    // that step are replaced as well.
                    line = client.findReplace(line);

                    if (client.isActionLine(line, quiet, !usingFile)) {
                        line = client.updateLineWithCommon(line);

                        if (client.doSingleRunLine(client.findReplace(line), quiet, simulate)) {
                            tracking.addGood();
                        } else {
                            tracking.addBad();
                        }
                    }
                }
            }
        }

        return client.getRunActionCompletionMessage(tracking, quiet);
    }

    /**
     * Return list of members from parameter string. Can be CSV with optional single quoting.
     */
    public List<RemoteMember> getList(String members)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        List<RemoteMember> list = new ArrayList<>();

        // Entries are split on commas, and single-quoted parts may contain commas.
        for (String memberStr : CsvUtilities.csvDataAsListWithSingleQuote(members)) {
            RemoteMember member = null;
            // An entry that is an id or has no '@' is first looked up as an id or username, and a
            // failed lookup yields null instead of an exception.
            if (TrelloClient.isId(memberStr) || !memberStr.contains("@")) {
                member = getMember(memberStr, false);
            }

            if (member == null) {
                String[] parts = memberStr.split(":");
                if (parts.length > 0) {
                    String email = parts[0].trim();
                    String name = parts.length > 1 ? parts[1].trim() : email;
                    member = new RemoteMember(email, name);
                }
            }

            if (member != null) {
                list.add(member);
            }
        }

        return list;
    }
}

/*
 * Resolves teams by id or name, creates, removes and lists them, and runs command-file lines once
 * per team. A name is resolved by getTeamId, which scans the caller's teams from
 * /members/me/organizations and demands exactly one match. getTeamInternal then fetches the team
 * by that id. Both adding a team and each round of runFromTeamList store the team's name and id
 * under the team and teamId keys of the client's shared replacement map. A 404 from the last
 * response is turned into a ClientException.
 */
package com.galdalin.trello.cli.helpers;

import com.galdalin.trello.cli.TrelloClient;
import com.galdalin.trello.cli.objects.RemoteTeam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.helpers.DefaultRemoteHelper;
import org.swift.common.cli.objects.TrackingCounts;

public class TeamHelper extends Helper {

    public TeamHelper(TrelloClient client) {
        super(client);
    }

    /**
     * Get team id, looking the team up by name when no id is given.
     */
    protected String getTeamId(String teamIdOrName) throws CliClient.ClientException, CliClient.RemoteRestException {
        // An id is returned as given, without any request.
        if (isId(teamIdOrName)) {
            return teamIdOrName;
        } else {
            // With Pattern.LITERAL, characters in the name match themselves, and the whole name or
            // display name must match. A limit of 2 is enough to tell a unique name from an
            // ambiguous one.
            List<RemoteTeam> list = getTeamListInternal(2, Pattern.compile(teamIdOrName, Pattern.LITERAL));
            // Two or more matches, or none, both end in a ClientException, so a returned id always
            // belongs to a single team.
            if (list.size() > 1) {
                throw new CliClient.ClientException("More than one team with name " + CliUtils.quoteString(teamIdOrName) +
                        " found. Use the team id to uniquely identify the team.");
            } else if (list.size() == 0) {
                throw new CliClient.ClientException("Team not found with name " + CliUtils.quoteString(teamIdOrName) + ".");
            }
            return list.get(0).getId();
        }
    }

    //// add team ////

    /**
     * Add team.
     */
    public String addTeam(String name, String description, String displayName, String website)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteTeam team = addTeamInternal(name, description, displayName, website);

        return "Team " + CliUtils.quoteString(name) + " added with name " +
                CliUtils.quoteString(team.getName()) + " and id " + team.getId() + ".";
    }

    public RemoteTeam addTeamInternal(String name, String description, String displayName, String website)
            throws CliClient.ClientException, CliClient.RemoteRestException {

        String request = "/organizations";
        JSONObject json = getStandardPostJson();

        json.put("name", name);
        json.put("desc", description);
        // A blank display name falls back to the team name.
        json.put("displayName", StringUtils.isBlank(displayName) ? name : displayName);
        json.put("website", website);

        restRequest(DefaultRemoteHelper.RequestType.POST, request, null, json);

        RemoteTeam team = new RemoteTeam(client.getRemoteHelper().getResponseJson());
        // The new team's name and id become replacement values, which later command lines can use.
        client.getReplaceMap().put("team", team.getName());
        client.getReplaceMap().put("teamId", team.getId());

        return team;
    }

    //// remove team ////

    /**
     * Remove team.
     */
    public String removeTeam(String teamName, boolean allowNotFound)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        // The given name is URL-encoded into the path directly, with no lookup through getTeamId.
        String request = "/organizations/" + CliUtils.encode(teamName);

        try {
            restRequest(DefaultRemoteHelper.RequestType.DELETE, request, getStandardParameterMap(), null);
        } catch (CliClient.RemoteRestException e) {
            // A 404 becomes a not-found message, which is returned with "Ignore." when
            // allowNotFound is set and thrown otherwise. Any other response code rethrows the
            // original error.
            if (client.getRemoteHelper().getResponseCode() == 404) {
                String message = "Team not found with name " + CliUtils.quoteString(teamName) + ".";
                if (allowNotFound) {
                    return message + " Ignore.";
                } else {
                    throw new CliClient.ClientException(message);
                }
            }
            throw e;
        }

        return "Team " + CliUtils.quoteString(teamName) + " removed.";
    }

    //// team ////

    /**
     * Get team information.
     */
    public String getTeam(String idOrName)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteTeam team = getTeamInternal(idOrName);

        StringBuilder outString = new StringBuilder();
        team.appendFormattedOutput(outString);

        return client.standardFinishNew("Team information", outString);
    }

    public RemoteTeam getTeamInternal(String teamIdOrName)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        boolean isById = isId(teamIdOrName);
        // look up the team id when a name is given
        String teamId = isById ? teamIdOrName : getTeamId(teamIdOrName);

        String request = "/organizations/" + teamId;

        Map<String, String> theseParameters = getStandardParameterMap();
        theseParameters.put("fields", "name,displayName,desc,url,website,prefs");

        try {
            restRequest(DefaultRemoteHelper.RequestType.GET, request, theseParameters, null);
        } catch (CliClient.RemoteRestException e) {
            // The not-found message quotes the resolved id even when the caller gave a name.
            if (client.getRemoteHelper().getResponseCode() == 404) {
                throw new CliClient.ClientException("Team not found with id " + CliUtils.quoteString(teamId) + ".");
            } else {
                throw e;
            }
        }

        return new RemoteTeam(client.getRemoteHelper().getResponseJson());
    }

    /**
     * Get team list.
     */
    public String getTeamList(int limit, Pattern pattern)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        List<RemoteTeam> list = getTeamListInternal(limit, pattern);

        StringBuilder outString = new StringBuilder();

        // The header is skipped when appending to an existing file, so the file keeps a single
        // header.
        if (!client.isExistingFileWithAppend()) {
            RemoteTeam.appendCsvHeader(outString);
            outString.append("\n");
        }

        for (RemoteTeam team : list) {
            team.appendCsv(outString);
            outString.append("\n");
        }

        String message = list.size() + " teams in list";

        return client.standardFinishNew(message, list.size() > 0, outString);
    }

    /**
     * Get team list.
     * <p>
     * GET /1/members/me/organizations
     */
    public List<RemoteTeam> getTeamListInternal(int limit, Pattern pattern)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        String request = "/members/me/organizations";

        restRequest(DefaultRemoteHelper.RequestType.GET, request, getStandardParameterMap(), null);

        List<RemoteTeam> list = new ArrayList<>();
        JSONArray array = client.getRemoteHelper().getResponseJsonArray();
        for (Object item : array) {
            // Non-object items are skipped. The pattern must match the whole name or the whole
            // display name.
            if (item instanceof JSONObject) {
                RemoteTeam team = new RemoteTeam((JSONObject) item);
                if (pattern == null || (pattern.matcher(team.getName()).matches() ||
                        pattern.matcher(team.getDisplayName()).matches())) {
                    list.add(team);
                }
            }
            // The limit is checked after each item, so with a limit of 2 the scan stops right
            // after the second matching team.
            if (list.size() >= limit) {
                break;
            }
        }

        return list;
    }

    /**
     * Run lines from team listing with team replacement values.
     */
    public String runFromTeamList(int limit, Pattern pattern)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        TrackingCounts tracking = new TrackingCounts();

        // read file
        String fileString = "";
        String fileName = client.getFileParameter();
        // With no file, the text stays empty and splitting it gives one empty line.
        boolean usingFile = !fileName.equals("");

        if (usingFile) {
            fileString = client.getFileAsString(fileName, client.getString("encoding"));
        }

        String[] lines = fileString.split("\n");

        boolean quiet = client.getJsapResult().userSpecified("quiet");
        boolean simulate = client.getJsapResult().userSpecified("simulate");
        boolean continueOnError = client.getJsapResult().userSpecified("continue");

        List<RemoteTeam> list = getTeamListInternal(limit, pattern);

        for (RemoteTeam team : list) {
            // After any failure, later teams are skipped unless continue was given, but the
            // current team's remaining lines still run.
            if (tracking.noBad() || continueOnError) {
                // These replacement values stay set after the loop ends.
                client.getReplaceMap().put("team", team.getName());
                client.getReplaceMap().put("teamId", team.getId());

                for (String line : lines) {
                    line = line.trim();

                    // findReplace runs again after updateLineWithCommon, so placeholders added by
                    // that step are replaced too.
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
}

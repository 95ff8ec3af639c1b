package com.galdalin.trello.cli.helpers;

import com.galdalin.trello.cli.TrelloClient;
import com.galdalin.trello.cli.objects.BatchRequest;
import com.galdalin.trello.cli.objects.Preferences;
import com.galdalin.trello.cli.objects.RemoteBoard;
import com.galdalin.trello.cli.objects.RemoteTeam;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.helpers.DefaultRemoteHelper;
import org.swift.common.cli.objects.TrackingCounts;

public class BoardHelper extends Helper {
    public BoardHelper(TrelloClient client) {
        super(client);
    }

    /**
     * Return the board id corresponding to the value entered by the user.
     * If the board is an id, will use that; otherwise, search for the board based on name.
     *
     * @param board The board id/name.
     * @return The id of the board.
     * @throws org.swift.common.cli.CliClient.ClientException
     * @throws org.swift.common.cli.CliClient.RemoteRestException
     */
    protected String getBoardId(String board) throws CliClient.ClientException, CliClient.RemoteRestException {
        // A value counts as an id only if it passes isId, so a board whose name looks like an id
        // is never looked up by name here.
        if (! isId(board)) {
            // A limit of 2 is enough to tell one match from several. LITERAL with matches()
            // requires the whole name to equal the input exactly, so regex characters in the name
            // are not special.
            List<RemoteBoard> list = getBoardListInternal(2, Pattern.compile(board, Pattern.LITERAL));

            if (list.size() > 1) {
                throw new CliClient.ClientException("More than one board with name " + CliUtils.quoteString(board) + " found. Use the board id to uniquely identify the board.");
            }
            else if (list.size() == 0) {
                throw new CliClient.ClientException("Board not found with name " + CliUtils.quoteString(board) + ".");
            }
            else {
                return list.get(0).getId();
            }
        }
        else {
            return board;
        }
    }

    /**
     * Core logic for adding a new board.
     *
     * @param name The name of the board.
     * @param description The (optional) description for the board; null if not specified.
     * @param team The (optional) team name or id of the team to which the board should be added; null if not specified.
     * @param visibility The (optional) visibility flag; null if not specified.
     * @return The generated output of the operation.
     * @throws org.swift.common.cli.CliClient.ClientException
     * @throws org.swift.common.cli.CliClient.RemoteRestException
     */
    public String addBoard(String name, String description, String team, Preferences.VISIBILITY visibility) throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteBoard board = addBoardInternal(name, description, team, visibility, null);
        return "Board " + CliUtils.quoteString(name) + " added with id " + board.getId() + ".";
    }


    /**
     * Responsible for adding a new board.
     *
     * @param name The name of the board.
     * @param description The (optional) description for the board; null if not specified.
     * @param team The (optional) team name or id of the team to which the board should be added; null if not specified.
     * @param visibility The (optional) visibility flag; null if not specified.
     * @param baseId The (optional) id of the board to use as the base/template; null if not specified.
     * @return The added board.
     * @throws org.swift.common.cli.CliClient.ClientException
     * @throws org.swift.common.cli.CliClient.RemoteRestException
     */
    public RemoteBoard addBoardInternal(String name, String description, String team, Preferences.VISIBILITY visibility, String baseId) throws CliClient.ClientException, CliClient.RemoteRestException {
        // Checked before any team lookup or request, so a request for team visibility without a
        // team fails without calling the server.
        if (Preferences.VISIBILITY.ORG.equals(visibility) && StringUtils.isBlank(team)) {
            throw new CliClient.ClientException("A valid team must be provided if requesting team visibility.");
        }

        // The team is resolved before the POST, so an unknown team stops the operation before any
        // board is created.
        RemoteTeam teamObj = StringUtils.isBlank(team) ? null : client.getTeamHelper().getTeamInternal(team);
        String url = "/boards";
        JSONObject postJson = getStandardPostJson();

        postJson.put("name", name);
        // Optional fields are sent only when given, which leaves their defaults to the server.
        if (description != null)   postJson.put("desc", description);
        if (visibility != null)    postJson.put("prefs_permissionLevel", visibility.toString());
        if (teamObj != null)       postJson.put("idOrganization", teamObj.getId());
        // Setting a source board is what turns this create into a copy.
        if (StringUtils.isNotBlank(baseId))
            postJson.put("idBoardSource", baseId);

        restRequest(DefaultRemoteHelper.RequestType.POST, url, null, postJson);

        // The response must be read right after the request, because the remote helper holds only
        // the most recent response.
        RemoteBoard board = new RemoteBoard(client.getRemoteHelper().getResponseJson());

        // The new board's name and id go into the replace map so later action lines can refer to
        // the board just created.
        client.getReplaceMap().put("board", board.getName());
        client.getReplaceMap().put("boardId", board.getId());

        return board;
    }


    /**
     * Responsible for copying a board (using and existing board as a template).
     *
     * @param existing The id/name of the existing board to use as the base/template.
     * @param name The name of the board.
     * @param description The (optional) description for the board; null if not specified.
     * @param team The (optional) team name or id of the team to which the board should be added; null if not specified.
     * @param visibility The (optional) visibility flag; null if not specified.
     * @return The generated output of the operation.
     * @throws org.swift.common.cli.CliClient.ClientException
     * @throws org.swift.common.cli.CliClient.RemoteRestException
     */
    public String copyBoard(String existing, String name, String description, String team, Preferences.VISIBILITY visibility) throws CliClient.ClientException, CliClient.RemoteRestException {
        // The base board is resolved first, so a missing or ambiguous base fails before anything
        // is created.
        RemoteBoard base = getBoardInternal(existing);
        RemoteBoard board = addBoardInternal(name, description, team, visibility, base.getId());

        return "Board " + CliUtils.quoteString(name) + " added with id " + board.getId() + " based on " + CliUtils.quoteString(base.getName()) + ".";
    }


    /**
     * Core logic for removing a board.
     *
     *
     * @param board The id/name of the board to remove.
     * @param doContinue Flag indicating whether it is okay to proceed if the removal fails.
     * @return The generated output of the operation.
     * @throws org.swift.common.cli.CliClient.ClientException
     * @throws org.swift.common.cli.CliClient.RemoteRestException
     */
    public String removeBoard(String board, boolean doContinue) throws CliClient.ClientException, CliClient.RemoteRestException {
        // A name is resolved to an id here, so a missing or duplicate name fails before the DELETE
        // is sent.
        String boardId = getBoardId(board);
        String url = "/boards/" + boardId;

        try {
            restRequest(DefaultRemoteHelper.RequestType.DELETE, url, getStandardParameterMap(), null);
        }
        catch (CliClient.RemoteRestException ex) {
            if (client.getRemoteHelper().getResponseCode() == 404) {
                String prefix = "Board not found with id " + boardId + ".";

                // With doContinue a board that is not found is reported and ignored, as removeTeam does.
                if (! doContinue) {
                    throw new CliClient.ClientException(prefix);
                }
                else {
                    return prefix + " Ignore.";
                }
            }
            throw ex;
        }
        return "Board " + CliUtils.quoteString(board) + " removed.";
    }


    /**
     * Core logic for get a board's information.
     *
     * @param board The id/name of the board to get.
     * @return The generated output of the operation.
     * @throws org.swift.common.cli.CliClient.ClientException
     * @throws org.swift.common.cli.CliClient.RemoteRestException
     */
    public String getBoard(String board) throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteBoard boardObj = getBoardInternal(board);
        StringBuilder sb = new StringBuilder();

        boardObj.appendFormattedOutput(sb);
        return client.standardFinishNew("Board information", sb);
    }


    /**
     * Responsible for finding a board based on the input value.
     *
     * @param board The id/name of the board to find.
     * @return The board.
     * @throws org.swift.common.cli.CliClient.ClientException
     * @throws org.swift.common.cli.CliClient.RemoteRestException
     */
    public RemoteBoard getBoardInternal(String board) throws CliClient.ClientException, CliClient.RemoteRestException {
        // An id is used as given, with no list lookup; a name costs an extra list request through
        // getBoardId.
        boolean idSupplied = isId(board);
        String boardId = idSupplied ? board : getBoardId(board);
        String url = "/boards/" + boardId;

        try {
            restRequest(DefaultRemoteHelper.RequestType.GET, url, getStandardParameterMap(), null);
        }
        catch (CliClient.RemoteRestException ex) {
            // Only a supplied id gets the friendlier not-found message. A name was already
            // resolved from the board list, so any error is rethrown as is.
            if (idSupplied && client.getRemoteHelper().getResponseCode() == 404) {
                throw new CliClient.ClientException("Board not found with id " + boardId + ".");
            }
            throw ex;
        }
        return new RemoteBoard(client.getRemoteHelper().getResponseJson());
    }

    /**
     * Core logic for getting of the boards (by user) in the system.
     *
     * @param maxCount The maximum number of boards to return.
     * @param pattern The (optional) pattern of boards to process.
     * @return The generated output of the operation.
     * @throws org.swift.common.cli.CliClient.ClientException
     * @throws org.swift.common.cli.CliClient.RemoteRestException
     */
    public String getBoardList(int maxCount, Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
        List<RemoteBoard> list = getBoardListInternal(maxCount, pattern);
        StringBuilder sb = new StringBuilder();

        // The CSV header is skipped when appending to an existing file, so the header is not
        // repeated partway through it.
        if (! client.isExistingFileWithAppend()) {
            RemoteBoard.appendCsvHeader(sb);
            sb.append("\n");
        }

        for (RemoteBoard entry : list) {
            entry.appendCsv(sb);
            sb.append("\n");
        }
        String prefix = list.size() + " boards in list";
        // The second argument tells the finish logic whether any boards were found.
        return client.standardFinishNew(prefix, list.size() > 0, sb);
    }


    /**
     * Responsible for getting of the board (by user) in the system..
     *
     * @param maxCount The maximum number of boards to returns.
     * @param pattern The (optional) pattern of boards to process.
     * @return The list of boards found.
     * @throws org.swift.common.cli.CliClient.ClientException
     * @throws org.swift.common.cli.CliClient.RemoteRestException
     */
    public List<RemoteBoard> getBoardListInternal(int maxCount, Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
        // Only boards visible to the authenticated member are listed, and the name pattern is
        // applied on the client side.
        String url = "/members/me/boards";
        Map<String, String> params = getStandardParameterMap();

        restRequest(DefaultRemoteHelper.RequestType.GET, url, params, null);

        List<RemoteBoard> list = new ArrayList<>();
        JSONArray jsonArray = client.getRemoteHelper().getResponseJsonArray();

        // Entries that are not JSON objects are skipped, but the limit is still checked after each
        // entry.
        for (Object obj : jsonArray) {
            if (obj instanceof JSONObject) {
                RemoteBoard board = new RemoteBoard((JSONObject) obj);

                if ((pattern == null) || pattern.matcher(board.getName()).matches()) {
                    list.add(board);
                }
            }

            if (list.size() >= maxCount) {
                break;
            }
        }
        return list;
    }

    @Deprecated
    public List<RemoteBoard> getBoardListInternalViaSearch(int maxCount, Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
        List<RemoteBoard> list = new ArrayList<>();
        // The batched search responses can return the same board more than once, so ids are
        // tracked to list each board only once.
        Set<String> tracking = new HashSet<>();
        BatchRequest batch = new BatchRequest(this);

        batch.generateUrlListForSearch(BatchRequest.SEARCH_TYPE.BOARDS, "board_fields", "name,desc,url,shortUrl");

        List<JSONObject> responseList = batch.makeRequest();

        for (JSONObject json : responseList) {
            JSONArray jsonArray = JsonUtils.getJsonArray(JsonUtils.getString(json, "boards"));

            for (Object obj : jsonArray) {
                if (! (obj instanceof JSONObject)) {
                    continue;
                }
                RemoteBoard board = new RemoteBoard((JSONObject) obj);

                // A board is marked as seen before the pattern test, so a repeat that does not
                // match is not tested again.
                if (tracking.contains(board.getId())) {
                    continue;
                }
                tracking.add(board.getId());

                if ((pattern != null) && ! pattern.matcher(board.getName()).matches()) {
                    continue;
                }
                list.add(board);

                if (list.size() >= maxCount) {
                    break;
                }
            }
            // This breaks out of the outer loop, so no further responses are read once the limit
            // is reached.
            if (list.size() >= maxCount) {
                break;
            }
        }
        return list;
    }

    @Deprecated
    public List<RemoteBoard> getBoardListInternalOLD(int maxCount, Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
        String url = "/search";
        Map<String, String> params = getStandardParameterMap();
        String query = "z";

        // Partial matching and the boards model type limit the search results to boards and their
        // listed fields.
        params.put("query", query);
        params.put("partial", "true");
        params.put("modelTypes", "boards");
        params.put("board_fields", "name,desc,url,shortUrl");

        restRequest(DefaultRemoteHelper.RequestType.GET, url, params, null);

        List<RemoteBoard> list = new ArrayList<>();
        JSONObject json = client.getRemoteHelper().getResponseJson();
        JSONArray jsonArray = JsonUtils.getJsonArray(JsonUtils.getString(json, "boards"));

        for (Object obj : jsonArray) {
            if (obj instanceof JSONObject) {
                RemoteBoard board = new RemoteBoard((JSONObject) obj);

                if ((pattern == null) || pattern.matcher(board.getName()).matches()) {
                    list.add(board);
                }
            }

            if (list.size() >= maxCount) {
                break;
            }
        }
        return list;
    }

    /**
     * Run an action file for each board in the user's board list.
     *
     * @param maxCount The maximum number of boards to return.
     * @param pattern The pattern of boards to process.  If null, all boards are processed.
     * @return The generated output of the operation.
     * @throws org.swift.common.cli.CliClient.ClientException
     * @throws org.swift.common.cli.CliClient.RemoteRestException
     */
    public String runFromBoardList(int maxCount, Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
        TrackingCounts tracking = new TrackingCounts();
        String contents = "";
        String file = client.getFileParameter();
        // With no file, contents stay empty and splitting yields a single empty line.
        boolean usingFile = (! file.equals(""));

        if (usingFile) {
            contents = client.getFileAsString(file, client.getString("encoding"));
        }
        String[] lines = contents.split("\n");
        boolean quiet = client.getJsapResult().userSpecified("quiet");
        boolean sim = client.getJsapResult().userSpecified("simulate");
        boolean doContinue = client.getJsapResult().userSpecified("continue");
        // The board list is fetched once before any actions run, so boards created or removed by
        // the actions do not change the iteration.
        List<RemoteBoard> list = getBoardListInternal(maxCount, pattern);

        for (RemoteBoard board : list) {
            // Stops at the first board after a failure unless continue was requested. The check
            // runs per board, so every line for the current board still runs.
            if (!(tracking.noBad() || doContinue)) {
                break;
            }
            // The board and boardId placeholders are set per board before its lines are processed.
            client.getReplaceMap().put("board", board.getName());
            client.getReplaceMap().put("boardId", board.getId());

            for (String line : lines) {
                line = line.trim();
                line = client.findReplace(line);

                if (client.isActionLine(line, quiet, ! usingFile)) {
                    line = client.updateLineWithCommon(line);
                    // Replacement runs again because updateLineWithCommon can add text that holds
                    // placeholders.
                    line = client.findReplace(line);

                    if (client.doSingleRunLine(line, quiet, sim)) {
                        tracking.addGood();
                    }
                    else {
                        tracking.addBad();
                    }
                }
            }
        }
        return client.getRunActionCompletionMessage(tracking, quiet);
    }
}

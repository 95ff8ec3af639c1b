/*
 * Runs a Trello command-line client: main hands the arguments to doWork, and handleRequest turns
 * the action name into an Action constant and dispatches it to lazily built team, board and member
 * helpers. The client info action is answered before the token check, and every other action needs
 * a token first. getActionHelp supplies per-action help text, which addActionHelp collects for the
 * help screen. Server information is cached and shared with a parent TrelloClient when one exists,
 * and getServerInfoAlternate builds it from the remote /info request plus any connector details.
 */
package com.galdalin.trello.cli;

import com.galdalin.trello.cli.helpers.BoardHelper;
import com.galdalin.trello.cli.helpers.MemberHelper;
import com.galdalin.trello.cli.helpers.RemoteHelper;
import com.galdalin.trello.cli.helpers.TeamHelper;
import com.galdalin.trello.cli.objects.Preferences;
import com.galdalin.trello.cli.objects.RemoteEntity;
import com.galdalin.trello.cli.objects.RemoteMember;
import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;

import java.util.List;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.DefaultRemoteClient;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.ServerInfo;
import org.swift.common.cli.helpers.DefaultRemoteHelper;
import org.swift.common.cli.objects.ActionHelp;

public class TrelloClient extends DefaultRemoteClient {

    /**
     * Cache for getRemoteServerInfo, null until first fetched; a child client leaves its own copy
     * null and reads and writes the parent's instead.
     */
    protected ServerInfo serverInfo = null;

    /**
     * Default API call.
     */
    static final String DEFAULT_SERVICE = "/1";

    /**
     * Set each time getNewRemoteHelper runs, so it always holds the most recently created helper.
     */
    protected RemoteHelper remoteHelper;

    /**
     * The three helpers below are created on the first call to their getter and reused afterwards,
     * each bound to this client.
     */
    protected TeamHelper teamHelper;
    protected BoardHelper boardHelper;
    protected MemberHelper memberHelper;
    /**
     * Compiled once by getIdPattern and kept for later calls.
     */
    protected Pattern idPattern;

    public TrelloClient() {
    }

    /**
     * Copies the settings of another client so that this instance can act on its behalf.
     */
    public TrelloClient(CliClient client) {
        cloneClient(client);
    }

    @Override
    protected RemoteHelper getNewRemoteHelper() {
        // The helper is kept in the field as well as returned, replacing any earlier one.
        remoteHelper = new RemoteHelper(this);
        return remoteHelper;
    }

    public String getDefaultServiceExtension() {
        return DEFAULT_SERVICE;
    }

    /**
     * Main
     * @param args --help for arguments
     */
    public static void main(String[] args) {
        // A null or empty argument array is replaced by --help, so running with no arguments
        // prints the help screen.
        if (args == null || args.length == 0) {
            args = new String[] {"--help"};
        }
        ExitCode code = new TrelloClient().doWork(args);
        // The process exit status is the numeric value of the ExitCode that doWork returned.
        System.exit(code.value());
    }

    public String getServer() {
        // The system property trello.server points the client at another server, such as the stand-in.
        return System.getProperty("trello.server", "https://trello.com");
    }

    public String getToken() {
        // Read once from the token option and cached in the inherited field; if the option is
        // absent, the value stays null and is looked up again on the next call.
        if (token == null) token = getString("token");
        return token;
    }

    /**
     * Retrieves the Trello application key.
     * @return Trello key.
     */
    public String getKey() {
        return "YOUR_TRELLO_API_KEY";
    }

    /**
     * Lazy compile on first call avoids rebuilding the regex on every id check.
     */
    public Pattern getIdPattern() {
        if (idPattern == null) {
            idPattern = Pattern.compile("[0-9,a-f]{24}");
        }
        return idPattern;
    }

    public TeamHelper getTeamHelper() {
        if (teamHelper == null) teamHelper = new TeamHelper(this);
        return teamHelper;
    }

    public BoardHelper getBoardHelper() {
        if (boardHelper == null) boardHelper = new BoardHelper(this);
        return boardHelper;
    }

    public MemberHelper getMemberHelper() {
        if (memberHelper == null) memberHelper = new MemberHelper(this);
        return memberHelper;
    }

    /**
     * Returns a fresh client that carries this client's settings via cloneClient.
     */
    public CliClient getNewClient() {
        TrelloClient client = new TrelloClient();
        client.cloneClient(this);
        return client;
    }

    /**
     * Get client name.
     *
     * @return Client name shown in the help screen.
     */
    public String getClientName() { return "trello"; }

    /**
     * Add parameters from the client that called this client.
     * @param line Command line that is being assembled to make a new call to the retrieve the data remotely.
     * @param fromClient Client that originated this request and asked for the contents.
     * @return Command line the new request should use.
     * @throws ClientException
     * @throws RemoteRestException
     */
    protected String augmentLine(String line, CliClient fromClient)
            throws ClientException, RemoteRestException {
        // Token augments are appended only when the calling client is a DefaultRemoteClient; for
        // any other client, the line is returned unchanged.
        return (fromClient instanceof DefaultRemoteClient)
                ? line + lineAugmentsForToken((DefaultRemoteClient) fromClient)
                : line;
    }

    protected void addActionHelp(List<ActionHelp> list) {
        // Every constant is looked up; NOTFOUND (and any action without help) returns null and is
        // left out of the list.
        for ( Action action : Action.values()) {
            ActionHelp help = getActionHelp(action.toString());
            if (help != null) list.add(help);
        }
    }

    /**
     * Converts the name back to the enum, so addActionHelp's action.toString() round-trips to the
     * same constant.
     */
    protected ActionHelp getActionHelp(String action) {
        return getActionHelp(Action.toAction(action));
    }

    protected enum Action {
        GETCLIENTINFO,
        GETSERVERINFO,
        VALIDATELICENSE,
        RENDERREQUEST,
        RUN,
        RUNFROMSQL,
        RUNFROMCSV,
        RUNFROMLIST,
        RUNFROMMEMBERLIST,
        RUNFROMTEAMLIST,
        RUNFROMBOARDLIST,
        GETMEMBER,
        ADDMEMBERS,
        REMOVEMEMBERS,
        GETMEMBERLIST,
        GETTEAMLIST,
        ADDTEAM,
        REMOVETEAM,
        GETTEAM,
        GETBOARDLIST,
        ADDBOARD,
        REMOVEBOARD,
        GETBOARD,
        COPYBOARD,
        NOTFOUND;

        /**
         * valueOf matches names exactly, so "GETTEAMLIST" maps to GETTEAMLIST while "getTeamList"
         * maps to NOTFOUND. A null string makes valueOf throw, and that is also caught and mapped
         * to NOTFOUND.
         */
        private static Action toAction(String string) {
            try {
                return Action.valueOf(string);
            } catch (Exception exception) {
                return NOTFOUND;
            }
        }
    }

    public String handleRequest(String actionString) throws ClientException, RemoteRestException {
        Action action = Action.toAction(actionString);

        // Handled ahead of verifyRequiredToken so that client information is available without a
        // token.
        if (action.equals(Action.GETCLIENTINFO)) {
            return getClientInfo();
        }

        // For any other request, a token is required.
        verifyRequiredToken();

        // An unknown action becomes NOTFOUND and passes through verifyRequiredToken before it
        // reaches the default branch.
        switch(action) {
        // Each run variant calls runFromSetUp before reading its flags. continue, quiet and
        // simulate are true only when the user gave them on the command line.
        case RUN:
            runFromSetUp();
            return run(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
        case RUNFROMSQL:
            runFromSetUp();
            return runFromSql(getDatabaseParameters(), jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
        case RUNFROMCSV:
            runFromSetUp();
            return runFromCsv(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));

        case RUNFROMLIST:
            runFromSetUp();
            return runFromList(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
        case RUNFROMMEMBERLIST:
            runFromSetUp();
            // Checked after runFromSetUp. The team and board values are both passed on, which
            // matches the "team or board" wording in this action's help.
            verifyRequired("team", "board");
            return getMemberHelper().runFromMemberList(getString("team"), getString("board"), getInteger("limit"), getRegexPattern());
        case RUNFROMTEAMLIST:
            runFromSetUp();
            return getTeamHelper().runFromTeamList(getInteger("limit"), getRegexPattern());
        case RUNFROMBOARDLIST:
            runFromSetUp();
            return getBoardHelper().runFromBoardList(getInteger("limit"), getRegexPattern());

        case GETMEMBER:
            return getMemberHelper().getMember(getRequiredString("name"));
        case ADDMEMBERS:
            // The add, remove and list member actions apply the same team or board check before
            // calling the member helper.
            verifyRequired("team", "board");
            return getMemberHelper().addMembers(getString("team"), getString("board"), getRequiredString("members"), getString("type"));
        case REMOVEMEMBERS:
            verifyRequired("team", "board");
            // Unlike addMembers, removeMembers receives the continue flag rather than a type.
            return getMemberHelper().removeMembers(getString("team"), getString("board"), getRequiredString("members"), jsapResult.userSpecified("continue"));
        case GETMEMBERLIST:
            verifyRequired("team", "board");
            return getMemberHelper().getMemberList(getString("team"), getString("board"), getInteger("limit"), getRegexPattern());

        case GETTEAMLIST:
            return getTeamHelper().getTeamList(getInteger("limit"), getRegexPattern());
        case ADDTEAM:
            return getTeamHelper().addTeam(getRequiredString("name"), getString("description"), getString("displayName"), getString("url"));
        case REMOVETEAM:
            return getTeamHelper().removeTeam(getRequiredString("team", "name"), jsapResult.userSpecified("continue"));
        case GETTEAM:
            return getTeamHelper().getTeam(getRequiredString("team", "name"));


        case GETBOARDLIST:
            return getBoardHelper().getBoardList(getInteger("limit"), getRegexPattern());
        case ADDBOARD:
            // getStringOrNull lets an omitted team or visibility reach the helper and toVisibility
            // as null instead of a value.
            return getBoardHelper().addBoard(getRequiredString("name", "board"), getString("description"), getStringOrNull("team"), Preferences.VISIBILITY.toVisibility(getStringOrNull("visibility")));
        case REMOVEBOARD:
            return getBoardHelper().removeBoard(getRequiredString("board", "name"), jsapResult.userSpecified("continue"));
        case GETBOARD:
            return getBoardHelper().getBoard(getRequiredString("board", "name"));
        case COPYBOARD:
            // copyBoard needs both the source board and the new name, while description, team and
            // visibility may be null.
            return getBoardHelper().copyBoard(getRequiredString("board"), getRequiredString("name"),
               getStringOrNull("description"), getStringOrNull("team"), Preferences.VISIBILITY.toVisibility(getStringOrNull("visibility")));
        // VALIDATELICENSE falls through to GETSERVERINFO, so both return the fixed result of
        // getServerInfo.
        case VALIDATELICENSE:
        case GETSERVERINFO:
            return getServerInfo();
        // Reached by NOTFOUND and by any constant without a case above, such as GETCLIENTINFO if
        // it were not handled earlier.
        default:
            throw new InvalidActionClientException("Invalid action specified: " + actionString + ".  Use --help for more information.");
        }
    }

    /**
     * Get client information that depends on the action.
     * @param action Action to be performed.
     * @return Information about this action in a structure that this client processes.
     */
    protected ActionHelp getActionHelp(Action action) {
        // Appended to the three run-from-list entries so that they also list the file and
        // find/replace options.
        final String fileAndReplace = ", findReplace, findReplaceRegex, file, encoding";
        switch(action) {
        case VALIDATELICENSE: return actionHelpForValidateLicense();
        case GETSERVERINFO: return new ActionHelp("getServerInfo", "Get information about the Trello for JIRA.", "", "outputFormat, dateFormat, file, append, encoding",
            "1 - basic, 2 - detail");
        case RUN: return actionHelpForRun();
        case RUNFROMSQL: return actionHelpForRunFromSql();
        case RUNFROMCSV: return actionHelpForRunFromCsv();
        case RUNFROMLIST: return actionHelpForRunFromList();
        case RUNFROMMEMBERLIST: return new ActionHelp("runFromMemberList", "Run an action for each team or board member matching regex filtering on member name.",
                "team or board", "regex, limit, common, continue, simulate, clearFileBeforeAppend" + fileAndReplace);
        case RUNFROMTEAMLIST: return new ActionHelp("runFromTeamList", "Run an action for each team matching regex filtering on team name.",
                "", "regex, limit, common, continue, simulate, clearFileBeforeAppend" + fileAndReplace);
        case RUNFROMBOARDLIST: return new ActionHelp("runFromBoardList", "Run an action for each board matching regex filtering on board name.",
                "", "regex, limit, common, continue, simulate, clearFileBeforeAppend" + fileAndReplace);

        case GETMEMBER: return new ActionHelp("getMember", "Get member information.",
                "name", "");
        case ADDMEMBERS: return new ActionHelp("addMembers", "Add members to a team or board. No error is generated if already a member.",
                "team or board, members", "type");
        case REMOVEMEMBERS: return new ActionHelp("removeMembers", "Remove members from a team or board. Specify continue to ignore not a member errors.",
                "team or board, members", "continue");
        case GETMEMBERLIST: return new ActionHelp("getMemberList", "Get a list of members with regex filtering on name or display name.",
                "", "limit, regex");
        case GETTEAMLIST: return new ActionHelp("getTeamList", "Get a list of teams with regex filtering on team name or display name.",
                "", "limit, regex");
        case ADDTEAM: return new ActionHelp("addTeam", "Add a team.",
                "name", "displayName, url, visibility");
        case REMOVETEAM: return new ActionHelp("removeTeam", "Remove team.",
                "team", "continue");
        case GETTEAM: return new ActionHelp("getTeam", "Get team information.",
                "team", "");

        case GETBOARDLIST: return new ActionHelp("getBoardList", "Get a list of boards with regex filtering on board name.",
                "", "limit, regex");
        case ADDBOARD: return new ActionHelp("addBoard", "Add a board.",
                "name", "team, visibility");
        case REMOVEBOARD: return new ActionHelp("removeBoard", "Remove board.",
                "board", "continue");
        case GETBOARD: return new ActionHelp("getBoard", "Get board information.",
                "board", "");
        case COPYBOARD: return new ActionHelp("copyBoard", "Copy a board to create a new board with provided name.",
                "board, name", "description, team, visibility");

        case GETCLIENTINFO: return actionHelpForGetClientInfo();
        }
        return null;
    }

    /**
     * Get the default keys of the database fields that are displayed when not specified.
     * @param action Action that is queried
     * @return Default keys to display for the requested action or blank
     */
    protected String getDefaultDbTableKeys(String action) {
        // The name is uppercased before lookup, so "getClientInfo" gives "client,version,name";
        // every other action, including unknown ones, gives an empty string. A null action fails
        // at toUpperCase before the lookup.
        switch(Action.toAction(action.toUpperCase())) {
        case GETCLIENTINFO: return "client,version,name";
        }
        return "";
    }

    /**
     * Add parameters to the client for this project.  Augment as needed.
     */
    @Override
    protected void addParameters() {
        // The base options are added first, and the project-specific options follow.
        super.addParameters();
        addOption("name", "Name.");
        addOption("displayName", "Display name.");
        addOption("description", "Description.");
        addOption("team", "Team name. Also called organizations.");
        addOption("board", "Board name or id.");
        addOption("members", "Comma separated list of email addresses. Optionally, you can also specify a members full name by following the email address with a colon (:) and the name.");
        addOption("visibility", "Defaults to private. Valid values are " + Preferences.VISIBILITY.getListOfValues() + ".");
        addOption("type", "Type of entry depending on context. For team members, type can be one of " + RemoteMember.TYPE.getListOfValues(true)
            + ". For board members, type can be one of " + RemoteMember.TYPE.getListOfValues(false) + ".");
        addOption("regex", "Regular expression for including matching content. For example, used to subset a request list.");
        // The default of Integer.MAX_VALUE means lists are uncapped unless limit is given.
        addIntegerOption("limit", "Maximum number of entries to return.", Integer.MAX_VALUE);
    }

    /**
     * No server parameter is needed; the server is fixed.
     */
    protected void addParameterForServer() {
    }

    /**
     * Add the token parameter for remote access.
     */
    protected void addParametersForCredentials() {
        // Registered as -t or --token, optional at parse time and without a default; the
        // requirement is enforced later by verifyRequiredToken in handleRequest.
        parameterList.add(new FlaggedOption("token", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 't', "token", "Authentication token for remote access."));
    }

    /**
     * Get serverInfo for this client
     * @return Always "NA".
     * @throws ClientException
     * @throws RemoteRestException
     */
    public String getServerInfo() throws ClientException, RemoteRestException {
        // The remote lookup lives in getRemoteServerInfo; this method does not contact the server.
        return "NA";
    }

    // Server info is cached, on the parent client when there is one.
    public ServerInfo getRemoteServerInfo() throws ClientException, RemoteRestException {
        // Fetched at most once per client tree: a child delegates to its parent TrelloClient,
        // whose cache then serves both.
        if (serverInfo == null) {
            // If there is a parent client, we might have retrieved it there
            if (parentClient != null && parentClient instanceof TrelloClient) {
                // The parent's call performs its own license check, so this client returns its
                // result directly.
                return ((TrelloClient) parentClient).getRemoteServerInfo();
            } else if (okToTryGaldalinClient()) {
                // Use the connector's server information, but still check the environment.
                setRemoteServerInfo(getGaldalinRemoteHelper().getServerInfo());
                // Runs the remote /info request even after the connector's info has been stored.
                getServerInfoAlternate();
            } else {
                setRemoteServerInfo(getServerInfoAlternate());
            }
        }
        // The license message is checked on every call, including calls served from the cache.
        serverInfo.checkAndSetLicenseMessage(server, this);
        return serverInfo;
    }

    /**
     * Stores the value on the parent TrelloClient when there is one, so later child calls find it
     * there.
     */
    public void setRemoteServerInfo(ServerInfo info) {
        if (parentClient != null && parentClient instanceof TrelloClient) {
            ((TrelloClient) parentClient).setRemoteServerInfo(info);
        } else {
            serverInfo = info;
        }
    }

    // Build server info from the remote /info request, adding connector details when available.
    public ServerInfo getServerInfoAlternate() throws ClientException, RemoteRestException {
        // Assigns this client's own field directly rather than going through setRemoteServerInfo.
        serverInfo = new ServerInfo();
        String request = "/info";
        // Holds the start time until the response arrives, then becomes the elapsed time: a start
        // of 1000 and an end of 1250 give 250 ms.
        long responseTime = System.currentTimeMillis();
        try {
            getRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.JSON, getRemoteHelper().getStandardRequest(request), "", null);
        } catch (RemoteRestException exception) {
            // Only a 404 is turned into a ClientException naming the URL that returned no data;
            // any other failure is rethrown unchanged.
            if (getRemoteHelper().getResponseCode() == 404) {
                throw new ClientException("Trello x.x or higher is required to be installed on the JIRA server. The following did not return data: "
                    + getRemoteHelper().getResponseUrl() + ".");
            } else {
                throw exception;
            }
        }

        responseTime = System.currentTimeMillis() - responseTime;
        JSONObject json = getRemoteHelper().getResponseJson();
        serverInfo.setProduct("Trello for JIRA");
        serverInfo.setVersion(JsonUtils.getString(json, "version"));
        serverInfo.setPlatformVersion(JsonUtils.getString(json, "platformVersion"));
        serverInfo.setProductIsLicensed(JsonUtils.getBooleanOrNull(json, "isLicensedForUse"));
        serverInfo.setBuild(JsonUtils.getString(json, "buildChangeSet"));
        // buildDate may itself hold JSON. When it parses to an object, its "jira" field is used;
        // otherwise the raw string is kept.
        String buildDate = JsonUtils.getString(json, "buildDate");
        JSONObject buildDateJson = JsonUtils.getJsonOrNull(buildDate);
        serverInfo.setBuildDate(buildDateJson != null ? JsonUtils.getString(buildDateJson, "jira") : buildDate);
        // Get the alternative base url from the link
        String self = JsonUtils.getString(JsonUtils.getJson(JsonUtils.getString(json, "_links")), "self");
        // For a self value of "abc/rest/info", the base url becomes "abc". An index of -1 (no
        // "/rest/") or 0 (starts with it) leaves the base url unset.
        int index = self.indexOf("/rest/");
        if (index > 0) {
            serverInfo.setBaseUrl(self.substring(0, index));
        }

        // When the connector has server info, its availability, license message, version, title
        // and time are copied onto the new object.
        if (getGaldalinRemoteHelper().isServerInfoAvailable()) {
            ServerInfo galdalinServerInfo = getGaldalinRemoteHelper().getServerInfo();
            serverInfo.setConnectorAvailable(galdalinServerInfo.getConnectorAvailable());
            serverInfo.setLicenseMessage(galdalinServerInfo.getLicenseMessage());
            serverInfo.setConnectorVersion(galdalinServerInfo.getConnectorVersion());
            serverInfo.setTitle(galdalinServerInfo.getTitle());
            serverInfo.setTime(galdalinServerInfo.getTime());
        } else {
            // No connector server info is available
            serverInfo.setConnectorAvailable(false);
            // The suffix " for this Cloud instance." is added only when getLicenseStatus is true;
            // otherwise the message is just "Not available".
            serverInfo.setLicenseMessage("Not available" + (serverInfo.getLicenseStatus() ? " for this Cloud instance." : ""));
        }

        serverInfo.setResponseTime(responseTime);

        // Publishes the result to the connector helper so that it can serve later server info
        // requests.
        getGaldalinRemoteHelper().setServerInfo(serverInfo);

        return serverInfo;
    }

    /**
     * Delegates to RemoteEntity.isId rather than to getIdPattern.
     */
    public static boolean isId(String string) {
        return RemoteEntity.isId(string);
    }
}

/*
 * Stand-in for the CLI framework library that the client extends (its maker's own library, served by
 * no registry): a client of a remote REST server, reached with a token.
 */
package org.swift.common.cli;

import org.apache.commons.lang.StringUtils;
import org.swift.common.cli.helpers.DefaultRemoteHelper;

public abstract class DefaultRemoteClient extends CliClient {

    protected String token;
    protected String server;
    protected CliClient parentClient;
    private DefaultRemoteHelper remoteHelper;
    private final ConnectorHelper connectorHelper = new ConnectorHelper();

    public abstract String getServer();

    public abstract String getDefaultServiceExtension();

    public abstract String getToken();

    protected abstract DefaultRemoteHelper getNewRemoteHelper();

    protected abstract void addParameterForServer();

    protected abstract void addParametersForCredentials();

    @Override
    protected void addParameters() {
        super.addParameters();
        addParameterForServer();
        addParametersForCredentials();
    }

    @Override
    public void cloneClient(CliClient client) {
        super.cloneClient(client);
        parentClient = client;
        if (client instanceof DefaultRemoteClient) {
            token = ((DefaultRemoteClient) client).getToken();
            server = ((DefaultRemoteClient) client).server;
        }
    }

    public DefaultRemoteHelper getRemoteHelper() {
        if (remoteHelper == null) {
            remoteHelper = getNewRemoteHelper();
        }
        return remoteHelper;
    }

    public void verifyRequiredToken() throws ClientException {
        if (StringUtils.isBlank(getToken())) {
            throw new ClientException("Missing required parameter: token. Specify it with --token.");
        }
    }

    /**
     * @return the parameters that give a new action line the token of the client
     */
    public String lineAugmentsForToken(DefaultRemoteClient client) {
        return StringUtils.isBlank(client.getToken()) ? "" : " --token " + CliUtils.quoteString(client.getToken());
    }

    /**
     * No connector add-on is installed on the remote server here.
     */
    protected boolean okToTryGaldalinClient() {
        return false;
    }

    protected ConnectorHelper getGaldalinRemoteHelper() {
        return connectorHelper;
    }

    /**
     * Holds the server information of a connector add-on; none is available here.
     */
    public static class ConnectorHelper {
        private ServerInfo serverInfo;

        public boolean isServerInfoAvailable() {
            return false;
        }

        public ServerInfo getServerInfo() {
            return serverInfo;
        }

        public void setServerInfo(ServerInfo serverInfo) {
            this.serverInfo = serverInfo;
        }
    }
}

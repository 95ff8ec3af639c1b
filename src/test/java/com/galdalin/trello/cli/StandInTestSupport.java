package com.galdalin.trello.cli;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;

import standin.TrelloServer;

/**
 * Starts the stand-in Trello server on a free port of 127.0.0.1 and points the client at it.
 */
public abstract class StandInTestSupport extends ClientTestSupport {
    protected static final String TOKEN = "0123456789abcdef0123456789abcdef";
    protected TrelloServer server;

    @Before
    public void startServer() throws Exception {
        server = new TrelloServer(0, TOKEN);
        System.setProperty("trello.server", "http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("trello.server");
    }

    /**
     * Run an action with the token.
     */
    protected String remote(String... args) {
        String[] withToken = Arrays.copyOf(args, args.length + 2);
        withToken[args.length] = "--token";
        withToken[args.length + 1] = TOKEN;
        return run(withToken);
    }

    /**
     * @return the id that the last action's output reports
     */
    protected String lastId() {
        Matcher matcher = Pattern.compile("id ([0-9a-f]{24})").matcher(output);
        return matcher.find() ? matcher.group(1) : null;
    }
}

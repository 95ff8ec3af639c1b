/*
 * Checks the parsing and output rules of RemoteMember and Preferences directly, with no client or
 * server. Member types parse ignoring case, with blank meaning normal and observer refused for
 * teams; visibility accepts only the user names; preferences print visibility by its user name and
 * skip values that are not simple.
 */
package com.galdalin.trello.cli.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.JsonUtils;

/**
 * The rules of member types, visibility and preferences that the actions rest on.
 */
public class ObjectRulesTest {

    @Test
    public void memberTypeDependsOnContext() throws Exception {
        // A blank type gives NORMAL rather than an error, for teams as well.
        assertEquals(RemoteMember.TYPE.NORMAL, RemoteMember.TYPE.getType(" ", true));
        assertEquals(RemoteMember.TYPE.OBSERVER, RemoteMember.TYPE.getType("Observer", false));
        assertEquals("admin", RemoteMember.TYPE.getType("admin", true).toString());
        try {
            // observer is valid only for boards, so the message lists just admin and normal.
            RemoteMember.TYPE.getType("observer", true);
            fail();
        } catch (CliClient.ClientException exception) {
            assertTrue(exception.getMessage().endsWith("are admin, normal."));
        }
    }

    @Test
    public void visibilityTakesUserNames() throws Exception {
        // An empty name gives null, meaning not specified, not an error.
        assertNull(Preferences.VISIBILITY.toVisibility(""));
        assertEquals("org", Preferences.VISIBILITY.toVisibility("TEAM").toString());
        try {
            // The API value org is refused as input; only team maps to it, and toString gives org
            // back.
            Preferences.VISIBILITY.toVisibility("org");
            fail();
        } catch (CliClient.ClientException exception) {
            assertTrue(exception.getMessage().endsWith("Valid values are private, team, public."));
        }
    }

    @Test
    public void preferencesShowVisibilityAsUsersNameIt() {
        // background holds an object, so the constructor skips it; permissionLevel is stored but
        // printed only as the Visibility line, leaving exactly two lines at indent 1.
        Preferences preferences = new Preferences(JsonUtils.getJson("{\"permissionLevel\":\"org\",\"voting\":\"disabled\",\"background\":{}}"));
        StringBuilder sb = new StringBuilder();
        preferences.appendFormattedOutput(sb, 1);
        assertEquals("    Visibility: team\n    voting: disabled\n", sb.toString());
    }
}

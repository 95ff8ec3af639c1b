/*
 * Runs the client in the test process as its main entry does, by calling doWork, and captures what
 * it prints to standard output. run stores the exit code and output in fields that the assert
 * helpers and subclasses read, so each check refers to the latest run. file writes content to a
 * new file in a temporary folder that JUnit removes after each test.
 */
package com.galdalin.trello.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.swift.common.cli.CliClient.ExitCode;

/**
 * Runs the client as main does, through doWork, and keeps what it printed.
 */
public abstract class ClientTestSupport {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected ExitCode code;
    protected String output;

    protected String run(String... args) {
        // System.out is swapped for a buffer and restored in finally, so later output reaches the
        // console even if doWork throws.
        PrintStream original = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush and UTF-8 ensure every byte is in the buffer and decodes the same way when
        // output is read.
        System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        try {
            code = new TrelloClient().doWork(args);
        } finally {
            System.setOut(original);
        }
        output = bytes.toString(StandardCharsets.UTF_8);
        return output;
    }

    /**
     * The output is passed as the assertion message, so a failing check shows what the client
     * printed.
     */
    protected void assertSuccess(String expected) {
        assertEquals(output, ExitCode.SUCCESS, code);
        assertTrue(output, output.contains(expected));
    }

    /**
     * Failure here means CLIENT_EXCEPTION only; a parameter problem has a different code and would
     * not pass.
     */
    protected void assertFailure(String expected) {
        assertEquals(output, ExitCode.CLIENT_EXCEPTION, code);
        assertTrue(output, output.contains(expected));
    }

    protected String file(String content) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }
}

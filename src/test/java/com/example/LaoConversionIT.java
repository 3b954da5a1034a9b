/*
 * Integration test that installs the extension, starts an office process listening on a free local
 * port and connects to it through UNO, then for each test builds a fresh Writer document of
 * legacy-coded text and dispatches the extension's command. While the dispatch blocks, a helper
 * thread answers each dialog with xdotool. The office process and component context are static and
 * set once in startOffice, which must run before any create call. The per-test document is set by
 * newDocument, used by frame and closed after each test.
 */
package com.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.bridge.UnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.connection.NoConnectException;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XDispatchHelper;
import com.sun.star.frame.XDispatchProvider;
import com.sun.star.frame.XModel;
import com.sun.star.text.XText;
import com.sun.star.text.XTextCursor;
import com.sun.star.text.XTextDocument;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.URL;
import com.sun.star.util.XCloseable;
import com.sun.star.util.XURLTransformer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Installs target/LaoConversion.oxt, starts LibreOffice in target/ (which holds the Mapping path) and runs
 * the Writer command on a document, answering its Swing dialogs with xdotool.
 */
class LaoConversionIT {

    /** The legacy codes of "ສະບາຍດີ ລາວ" and of the HO NO ligature, set in the FontType.dat font. */
    private static final String LEGACY = "\u00CA\u00D0\u00BA\u00D2\u00AD\u00B4\u00D5 \u00C5\u00D2\u00C7 \u00FC ";
    /** Legacy codes too, but in a font that FontType.dat does not list. */
    private static final String OTHER = "\u00C5\u00D2\u00C7";
    /**
     * Regular expressions that xdotool matches against window titles; ERROR is anchored at both
     * ends, so only a window titled exactly "Message" matches.
     */
    private static final String CONFIRMATION = "^Lao Unicode Encoding \\(";
    private static final String COMPLETION = "^Lao PAN  Localization";
    private static final String ERROR = "^Message$";
    /**
     * The missing-file test deletes this file and writes its saved bytes back afterwards.
     */
    private static final Path FONT_TYPES = Path.of("C:/Program Files/Lao OpenOffice Plugin/Mapping/FontType.dat");

    private static Process office;
    /**
     * Stays null until a connection resolves, which is what ends the polling loop in startOffice.
     */
    private static XComponentContext context;
    private XTextDocument document;

    @BeforeAll
    static void startOffice() throws Exception {
        // Installed before the office starts; -f replaces an extension already installed under the
        // same identity.
        run("unopkg", "add", "--shared", "-f", "LaoConversion.oxt");
        int port;
        // Port 0 asks the system for any free port, and closing the socket releases it so the
        // office can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // A new empty profile for each run, passed to the office as a file URI.
        String profile = Files.createTempDirectory("lo-profile").toUri().toString();
        office = new ProcessBuilder("soffice", "-env:UserInstallation=" + profile, "--norestore", "--nologo",
                "--accept=socket,host=127.0.0.1,port=" + port + ";urp;")
                .redirectErrorStream(true).redirectOutput(new File("soffice.log")).start();
        var resolver = UnoUrlResolver.create(Bootstrap.createInitialComponentContext(null));
        // Retries every 500 ms; a failure after the 241st attempt, about two minutes in, is
        // rethrown.
        for (int tries = 0; context == null; tries++) {
            try {
                context = UnoRuntime.queryInterface(XComponentContext.class, resolver.resolve(
                        "uno:socket,host=127.0.0.1,port=" + port + ";urp;StarOffice.ComponentContext"));
            } catch (NoConnectException e) {
                if (tries > 240) throw e;
                Thread.sleep(500);
            }
        }
    }

    @AfterAll
    static void stopOffice() throws Exception {
        XDesktop desktop = UnoRuntime.queryInterface(XDesktop.class, create("com.sun.star.frame.Desktop"));
        // terminate runs on a daemon thread so a hanging UNO call cannot keep the JVM alive; the
        // wait below gives up after 60 s and kills the process tree.
        Thread stop = new Thread(desktop::terminate);
        stop.setDaemon(true);
        stop.start();
        if (!office.waitFor(60, TimeUnit.SECONDS)) {
            office.descendants().forEach(ProcessHandle::destroyForcibly);
            office.destroyForcibly();
        }
    }

    @AfterEach
    void closeDocument() throws Exception {
        // document is null when a test failed before newDocument finished, so there is nothing to
        // close.
        if (document != null) UnoRuntime.queryInterface(XCloseable.class, document).close(true);
    }

    @Test
    void answeredYesConvertsTheLegacyWordsOnly() throws Exception {
        XText text = newDocument();
        dispatch(CONFIRMATION, "Return", COMPLETION, "Return");

        // The HO NO ligature code becomes the two letters ຫນ; the unlisted font's text stays as it
        // was but gains one trailing space.
        String lao = "ສະບາຍດີ ລາວ ຫນ ";
        assertEquals(lao + OTHER + " ", text.getString());
        for (int i = 0; i < lao.length(); i++) {
            // Each converted character is checked through its own one-character range, so a single
            // wrong font shows its index.
            assertEquals("Phetsarath OT", range(text, i, 1).getPropertyValue("CharFontNameComplex"), "character " + i);
        }
        // The unconverted text is still expected to have its complex-script height brought in line
        // with its 20 pt Western height.
        XPropertySet other = range(text, lao.length(), OTHER.length());
        assertEquals(other.getPropertyValue("CharHeight"), other.getPropertyValue("CharHeightComplex"));
    }

    @Test
    void answeredNoLeavesTheText() throws Exception {
        XText text = newDocument();
        // Escape answers No, so no completion dialog follows and only one title and key pair is
        // given.
        dispatch(CONFIRMATION, "Escape");
        assertEquals(LEGACY + OTHER, text.getString());
    }

    @Test
    void missingFontTypeDatIsReportedAndLeavesTheText() throws Exception {
        XText text = newDocument();
        // Saved before the delete so the finally block can restore the file even when the dispatch
        // fails.
        byte[] shipped = Files.readAllBytes(FONT_TYPES);
        Files.delete(FONT_TYPES);
        try {
            dispatch(CONFIRMATION, "Return", ERROR, "Return");
        } finally {
            Files.write(FONT_TYPES, shipped);
        }
        // the marker is gone but for its leading space, as after a completed run
        assertEquals(LEGACY + OTHER + " ", text.getString());
    }

    @Test
    void onlyCmdTestIsDispatched() throws Exception {
        newDocument();
        URL[] url = {new URL()};
        url[0].Complete = "com.example.laoconversion:other";
        // parseStrict fills the URL's other fields in place, which is why it takes an array.
        UnoRuntime.queryInterface(XURLTransformer.class, create("com.sun.star.util.URLTransformer")).parseStrict(url);
        // A null dispatch means the extension handles no command but cmdTest.
        assertNull(frame().queryDispatch(url[0], "_self", 0));
    }

    /** A new Writer document holding LEGACY in the FontType.dat font at 14 pt, then OTHER at 20 pt. */
    private XText newDocument() throws Exception {
        XComponentLoader loader = UnoRuntime.queryInterface(XComponentLoader.class, create("com.sun.star.frame.Desktop"));
        document = UnoRuntime.queryInterface(XTextDocument.class,
                loader.loadComponentFromURL("private:factory/swriter", "_blank", 0, new PropertyValue[0]));
        XText text = document.getText();
        text.setString(LEGACY + OTHER);
        // LEGACY is 14 characters long, so this selects offsets 0 to 13 and OTHER then starts at
        // offset 14.
        setFont(range(text, 0, LEGACY.length()), "Lao Legacy", 14f);
        setFont(range(text, LEGACY.length(), OTHER.length()), "DejaVu Sans", 20f);
        return text;
    }

    private static XPropertySet range(XText text, int start, int length) {
        XTextCursor cursor = text.createTextCursor();
        // The first move only places the cursor; the second extends the selection over length
        // characters.
        cursor.goRight((short) start, false);
        cursor.goRight((short) length, true);
        return UnoRuntime.queryInterface(XPropertySet.class, cursor);
    }

    private static void setFont(XPropertySet range, String name, float height) throws Exception {
        range.setPropertyValue("CharFontName", name);
        range.setPropertyValue("CharHeight", height);
    }

    private XDispatchProvider frame() {
        XModel model = UnoRuntime.queryInterface(XModel.class, document);
        return UnoRuntime.queryInterface(XDispatchProvider.class, model.getCurrentController().getFrame());
    }

    /**
     * Dispatches the Writer command on the document's frame as the menu entry does, while a helper answers
     * each dialog in turn, given as a title pattern and the key that answers it.
     */
    private void dispatch(String... titlesAndKeys) throws Exception {
        // A single thread answers the dialogs strictly in the given order; shutdown lets that
        // thread end once its task is done.
        ExecutorService answering = Executors.newSingleThreadExecutor();
        Future<?> answers = answering.submit(() -> {
            for (int i = 0; i < titlesAndKeys.length; i += 2) {
                answer(titlesAndKeys[i], titlesAndKeys[i + 1]);
            }
            return null;
        });
        answering.shutdown();
        XDispatchHelper helper = UnoRuntime.queryInterface(XDispatchHelper.class, create("com.sun.star.frame.DispatchHelper"));
        // executeDispatch does not return while a modal dialog is open, so it runs on a separate
        // thread that is aborted after three minutes.
        assertTimeoutPreemptively(Duration.ofMinutes(3),
                () -> helper.executeDispatch(frame(), "com.example.laoconversion:cmdTest", "_self", 0, new PropertyValue[0]));
        // Rethrows an answering failure, wrapped in an ExecutionException, or times out if dialogs
        // are still being waited on.
        answers.get(30, TimeUnit.SECONDS);
    }

    /**
     * With no window manager under Xvfb a Java dialog takes keys only after a click into it, so this clicks
     * inside the dialog and presses the key until the window is gone.
     */
    private static void answer(String title, String key) throws Exception {
        boolean seen = false;
        // Polls every 500 ms for up to 90 s; it returns only once a matching window has been seen
        // and has then disappeared.
        for (long end = System.currentTimeMillis() + 90_000; System.currentTimeMillis() < end; Thread.sleep(500)) {
            String windows = run("xdotool", "search", "--name", title).trim();
            if (windows.isEmpty() && seen) return;
            for (String window : windows.split("\\s+")) {
                if (window.isEmpty()) continue;
                seen = true;
                // The click at (20, 20) inside the window gives it focus before the key is sent.
                run("xdotool", "mousemove", "--window", window, "20", "20", "click", "1", "key", key);
            }
        }
        throw new AssertionError((seen ? "still open: " : "never shown: ") + title);
    }

    private static Object create(String service) throws Exception {
        // Needs the context set by startOffice.
        return context.getServiceManager().createInstanceWithContext(service, context);
    }

    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read fully before waitFor, so a full pipe cannot stall the process; for
        // xdotool search it is one window id per line.
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return output;
    }
}

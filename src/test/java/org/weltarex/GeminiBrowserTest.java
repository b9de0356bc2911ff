/*
 * Drives the packaged MIDlet end to end: each test starts it in MicroEmulator's headless host,
 * waits for screens with await, and acts on them only through UserInput's press and select.
 * GeminiProxy runs once for the whole class as a child JVM. Every request line it prints goes into
 * requests, and every host message text goes into messages. Both logs outlive single tests, so a
 * test notes a log's size before acting and then reads the next entry with entryAfter. After each
 * test the MIDlet is destroyed, so the next start begins afresh.
 */
package org.weltarex;

import static javax.microedition.lcdui.UserInput.press;
import static javax.microedition.lcdui.UserInput.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Runs the built suite in MicroEmulator's headless emulator against the stand-in proxy from
 * stubs/, driving it only through its screens. The test JVM resolves no host names (pom.xml), so
 * the built-in proxy's host fails at once and nothing leaves this machine.
 */
public class GeminiBrowserTest {
    /**
     * A relative path, so the tests must run from the project root after the jar is built; it is
     * both started and read for its manifest.
     */
    static final String JAR = "target/gemini-browser-1.0.0.jar";
    static final String START = "gemini://gem4me.example/prog/gemini2me.gmi";
    static final String OTHER = "gemini://gem4me.example/prog/other.gmi";
    /**
     * Filled by the reader thread while test threads read it, hence synchronized; never cleared,
     * so tests compare against a size taken before acting.
     */
    static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
    static Process proxy;
    static String proxyUrl;

    @BeforeClass
    public static void startStandInProxy() throws Exception {
        // Runs the single source file with the launcher of the current JVM; port 0 makes the proxy
        // take a free port, and merged stderr means any error output also lands in the log.
        proxy = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/GeminiProxy.java", "0", "stubs/capsule").redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(proxy.getInputStream(), "UTF-8"));
        String first = out.readLine();
        // The first printed line is the banner with the listening URL; a literal address lets the
        // MIDlet connect without a name lookup.
        proxyUrl = first.substring(first.indexOf("http://")).replace("localhost", "127.0.0.1");
        // Every later line is a request the proxy has logged; the loop ends, and any exception is
        // dropped, once the process is destroyed at class end.
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) requests.add(line);
            } catch (Exception e) {
            }
        });
        // Daemon, so this thread cannot keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Only the text is kept; the https test reads the platform request from it.
        Message.addListener((level, title, text, error) -> messages.add(text));
    }

    @AfterClass
    public static void stopStandInProxy() {
        proxy.destroy();
    }

    @After
    public void exitMidlet() {
        // Ends the MIDlet so that the next start launches a new one rather than finding this one
        // current.
        MIDletBridge.notifyDestroyed();
    }

    static void start(String rms) {
        // With "memory", each start begins with empty record stores, which is what makes the Proxy
        // screen appear; with "file", stores persist between starts, as the exit test needs.
        Headless.main(new String[] {"--rms", rms, JAR});
    }

    static Displayable current() {
        // May be null before the MIDlet shows a screen, which await allows for.
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /**
     * Waits for a screen that stays current for 200 ms: a loaded page is shown twice, as two Forms
     * built one after the other, and the user acts on the one that stays.
     */
    static Displayable await(Predicate<Displayable> shown) throws InterruptedException {
        Displayable seen = null;
        // Polls every 50 ms for at most 200 polls, about 10 s; steady counts how many polls in a
        // row saw the same screen.
        for (int i = 0, steady = 0; i < 200; i++) {
            Displayable screen = current();
            steady = screen == seen ? steady + 1 : 0;
            seen = screen;
            // Five polls of one matching screen give steady values 0, 1, 2, 3, 4, so a screen
            // returns after four 50 ms sleeps, that is 200 ms.
            if (screen != null && shown.test(screen) && steady == 4) return screen;
            Thread.sleep(50);
        }
        throw new AssertionError("not shown; the screen is " + current().getTitle());
    }

    static Displayable await(String title) throws InterruptedException {
        return await(s -> title.equals(s.getTitle()));
    }

    static Form awaitPage(String url) throws InterruptedException {
        // A page is a Form titled Gem4Me whose item 0, the URL field, holds exactly the given URL;
        // this also tells the two Gem4Me Forms of different pages apart.
        return (Form) await(s -> s instanceof Form && "Gem4Me".equals(s.getTitle())
                && url.equals(((TextField) ((Form) s).get(0)).getString()));
    }

    /** The first start: the Proxy screen takes the stand-in's address and the start page loads. */
    static Form startAtStartPage() throws InterruptedException {
        // The memory store has no saved proxy, so the first-start path is taken.
        start("memory");
        return saveProxy(awaitProxyScreen());
    }

    /** With no proxy reachable: the connection error, then the Proxy screen under it. */
    static Form awaitProxyScreen() throws InterruptedException {
        // The error Alert must be dismissed through its command before the Proxy screen is
        // reached.
        press(await(s -> s instanceof Alert), Alert.DISMISS_COMMAND);
        return (Form) await("Proxy");
    }

    static Form saveProxy(Form proxyForm) throws InterruptedException {
        ((TextField) proxyForm.get(0)).setString(proxyUrl);
        // Saving loads the start page through the new proxy, so the result is that page.
        press(proxyForm, "Save");
        return awaitPage(START);
    }

    static String text(Form form) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            // Anything other than a StringItem or TextField is rendered as "<image>".
            String value = item instanceof StringItem ? ((StringItem) item).getText()
                    : item instanceof TextField ? ((TextField) item).getString() : "<image>";
            // One line per item as "label|value", with no separator when the label is null; the
            // URL field gives "Url|" plus the address.
            text.append(item.getLabel() == null ? "" : item.getLabel() + "|").append(value).append('\n');
        }
        return text.toString();
    }

    static Item item(Form form, String text) {
        for (int i = 0; i < form.size(); i++) {
            // Matches the whole text exactly, and the first match wins.
            if (form.get(i) instanceof StringItem && text.equals(((StringItem) form.get(i)).getText())) {
                return form.get(i);
            }
        }
        throw new AssertionError("no item " + text + " in\n" + text(form));
    }

    /** Follows a link and checks that the proxy was asked for its resolved URL. */
    static Form follow(Form page, String label, String url) throws InterruptedException {
        // Taken before selecting, so the next logged request is the one this link caused.
        int before = requests.size();
        select(item(page, label));
        Form next = awaitPage(url);
        assertEquals("GET /proxy?url=" + url, entryAfter(requests, before));
        return next;
    }

    /** The first line after the given count in a log: the stand-in's requests or the host's messages. */
    static String entryAfter(List<String> log, int before) throws InterruptedException {
        // Waits at most 100 × 50 ms = 5 s; if the log never grows, log.get throws and the test
        // fails.
        for (int i = 0; i < 100 && log.size() <= before; i++) Thread.sleep(50);
        return log.get(before);
    }

    @Test
    public void firstStartAsksForTheProxyThenLoadsTheStartPage() throws Exception {
        start("memory");
        Form proxyForm = awaitProxyScreen();
        // The field starts out holding the built-in proxy, which this JVM cannot reach.
        assertEquals("http://gem4me.example:40/proxy.php?url=", ((TextField) proxyForm.get(0)).getString());
        int before = requests.size();
        saveProxy(proxyForm);
        assertEquals("GET /proxy?url=" + START, entryAfter(requests, before));
    }

    @Test
    public void aPageRendersAsAForm() throws Exception {
        // Links are items labelled "=>" plus their target and showing their text, so the bare host
        // link shows its URL twice. The two image blocks become "[View Image]" items 7 and 8,
        // which the image test selects by index.
        assertEquals("Url|" + START + "\n"
                + "|# Start page\n\n"
                + "|Plain text on the start page of the stand-in capsule.\n\n"
                + "=>" + OTHER + "|Another page\n"
                + "=>gemini://gem4me.example/root.gmi|A page under the host's root\n"
                + "=>gemini://gem4me.example|gemini://gem4me.example\n"
                + "| cat:\n   /\\_/\\\n\n"
                + "[View Image]|Image Type: image/png\n"
                + "[View Image]|Image Type: image/png\n"
                + "=>https://gem4me.example/|Web site\n", text(startAtStartPage()));
    }

    @Test
    public void linksOpenTheirResolvedTargets() throws Exception {
        Form page = follow(startAtStartPage(), "Another page", OTHER);
        page = follow(page, "Back to the start page", START);
        // Each step checks the request for the resolved target, ending on the root page of the
        // host.
        follow(page, "A page under the host's root", "gemini://gem4me.example/root.gmi");
        press(current(), "Back");
        // The bare host link is requested without a trailing slash.
        page = follow(awaitPage(START), "gemini://gem4me.example", "gemini://gem4me.example");
        follow(page, "The start page", START);
    }

    @Test
    public void openOpensTheTypedAddress() throws Exception {
        Form page = startAtStartPage();
        int before = requests.size();
        ((TextField) page.get(0)).setString("other.gmi");
        press(page, "Open");
        page = awaitPage(OTHER);
        assertEquals("GET /proxy?url=" + OTHER, entryAfter(requests, before));
        ((TextField) page.get(0)).setString("gemini://gem4me.example/root.gmi");
        press(page, "Open");
        page = awaitPage("gemini://gem4me.example/root.gmi");

        before = requests.size();
        ((TextField) page.get(0)).setString(" ");
        press(page, "Open");
        // A blank address leaves the same Form showing and sends nothing; await(s -> true) just
        // waits 200 ms for any screen that has settled.
        assertSame(page, await(s -> true));
        assertEquals(before, requests.size());
    }

    @Test
    public void backForwardAndHistory() throws Exception {
        Form page = follow(startAtStartPage(), "Another page", OTHER);
        press(page, "Back");
        page = awaitPage(START);
        press(page, "Forward");
        page = awaitPage(OTHER);
        press(page, "History");
        javax.microedition.lcdui.List history = (javax.microedition.lcdui.List) await("History");
        // Two pages were visited, START and OTHER, and START is listed second.
        assertEquals(2, history.size());
        assertEquals(START, history.getString(1));
        history.setSelectedIndex(1, true);
        // The List's implicit select command, sent to its listener as a device's select key would
        // send it.
        press(history, javax.microedition.lcdui.List.SELECT_COMMAND);
        awaitPage(START);
    }

    @Test
    public void viewImageShowsTheImageOrTheError() throws Exception {
        Form page = startAtStartPage();
        // Item 7 is the image that exists; item 8 names a file the proxy lacks, so the error Alert
        // ends with the 404 status.
        select(page.get(7));
        Form image = (Form) await("Image: gemini://gem4me.example/prog/img/blank.png");
        assertTrue(image.get(0) instanceof ImageItem);
        assertTrue(text(image).contains("Size: 16x16"));
        press(image, "Back");
        select(awaitPage(START).get(8));
        Alert error = (Alert) await(s -> s instanceof Alert && s.getTitle().equals("Ошибка"));
        assertTrue(error.getString().endsWith("404"));
    }

    @Test
    public void settingsSaveTheProxyThatAboutShowsAndTheNextLoadUses() throws Exception {
        press(startAtStartPage(), "Settings");
        Form settings = (Form) await("Settings");
        // GeminiProxy answers on any path and logs it, so the path shows which proxy a request
        // used.
        String saved = proxyUrl.replace("/proxy?", "/saved?");
        ((TextField) settings.get(0)).setString(saved);
        press(settings, "Save");
        // Back is pressed on the same Settings form after Save.
        press(settings, "Back");
        press(awaitPage(START), "About");
        assertTrue(text((Form) await("About")).contains("Current Proxy: " + saved));
        press(current(), "Back");
        int before = requests.size();
        select(item(awaitPage(START), "Another page"));
        awaitPage(OTHER);
        // The /saved path proves the next load used the saved setting.
        assertEquals("GET /saved?url=" + OTHER, entryAfter(requests, before));
    }

    @Test
    public void clearDataAsksThenEmptiesHistoryAndResetsTheProxy() throws Exception {
        Form page = follow(startAtStartPage(), "Another page", OTHER);
        String[] answers = {"No", "Yes"};
        // The first round answers No and the second Yes, and each round ends back on OTHER, since
        // clearing does not leave the page.
        for (int i = 0; i < answers.length; i++) {
            press(page, "Settings");
            press(await("Settings"), "Clear Data");
            press(await("Confirm"), answers[i]);
            press(await("Settings"), "Back");
            press(awaitPage(OTHER), "History");
            // No keeps both start page entries (the Proxy screen's Save adds one); Yes empties it.
            assertEquals(2 - 2 * i, ((javax.microedition.lcdui.List) await("History")).size());
            press(current(), "Back");
            page = awaitPage(OTHER);
        }
        press(page, "About");
        // Only shown: no page is loaded after this, as the built-in proxy is not on this machine.
        assertTrue(text((Form) await("About")).contains("Current Proxy: http://gem4me.example:40/proxy.php?url="));
    }

    @Test
    public void aboutShowsLogoVersionAndProxy() throws Exception {
        press(startAtStartPage(), "About");
        Form about = (Form) await("About");
        // The logo is 16 pixels wide.
        assertEquals(16, ((ImageItem) about.get(0)).getImage().getWidth());
        String version;
        // The expected version comes from the built jar's MIDlet-Version, so the test follows the
        // built version; try-with-resources closes the jar.
        try (JarFile jar = new JarFile(JAR)) {
            version = jar.getManifest().getMainAttributes().getValue("MIDlet-Version");
        }
        // The trailing newline makes the version match the whole line rather than a prefix.
        assertTrue(text(about).contains("Gem4Me " + version + "\n"));
        assertTrue(text(about).contains("Current Proxy: " + proxyUrl + "\n"));
    }

    @Test
    public void httpsLinksGoToThePlatform() throws Exception {
        Form page = startAtStartPage();
        int before = requests.size();
        int seen = messages.size();
        select(item(page, "Web site"));
        // The host reports the platform request as a message whose text ends with the URL.
        assertTrue(entryAfter(messages, seen).endsWith("https://gem4me.example/"));
        // Checked after the message arrives, so no proxy request came from the https link.
        assertEquals(before, requests.size());
    }

    @Test
    public void exitSavesHistoryAndTheNextStartResumes() throws Exception {
        // Clears MicroEmulator's folder in the user's home, so the file store starts empty and the
        // first start still asks for a proxy.
        deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
        start("file");
        Form page = follow(saveProxy(awaitProxyScreen()), "Another page", OTHER);
        press(page, "Back");
        press(awaitPage(START), "Exit");
        // After Exit the headless host goes back to its Launcher screen.
        await("Launcher");

        start("file");
        // The second start opens START directly with no Proxy screen, and Forward still reaches
        // OTHER, so the history and proxy were stored.
        press(awaitPage(START), "Forward");
        press(awaitPage(OTHER), "Back");
        awaitPage(START);
    }

    static void deleteTree(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion;
        // failed deletes are ignored.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) deleteTree(children[i]);
        file.delete();
    }
}

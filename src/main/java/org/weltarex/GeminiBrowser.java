/*
 * A Java ME MIDlet that browses Gemini pages by fetching them through an HTTP proxy. Each request
 * appends the resolved gemini URL to a configurable proxy base and reads the reply on a background
 * thread, which then either shows an image or parses gemtext into a Form of text lines,
 * preformatted blocks, link items and image placeholders. Navigation keeps back and forward URL
 * stacks plus a stack of shown Displayables, which Back uses on secondary screens. The proxy base,
 * both URL stacks and the current URL persist in RMS record stores: startApp reads them before the
 * first load, and the exit paths and destroyApp write the history back.
 */
package org.weltarex;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GeminiBrowser extends MIDlet implements CommandListener {

    protected static final Command RemoveHistory = null;
    /**
     * Used when RMS holds no proxy record and after Clear Data; every target URL is concatenated
     * directly after this base.
     */
    private static final String DEFAULT_PROXY = "http://gem4me.example:40/proxy.php?url=";
    private Display display;
    private List loadingList;
    private Command exitCommand;
    private Command selectCommand, backCommand, aboutCommand;
    private Command settingsCommand, forwardCommand, historyCommand;
    /**
     * Displayables in the order they were shown. Each screen pushes itself, and Back on the About,
     * Settings, Proxy, History and Image screens pops it; entries beyond 30 are dropped from the
     * oldest end.
     */
    private Vector screenHistory = new Vector();
    /**
     * URLs left by goBack, taken from the end by goForward; emptied whenever a page is opened with
     * addToHistory true.
     */
    private Vector forwardHistory = new Vector();
    /**
     * Start page when RMS holds no saved current URL; resolveUrl also uses it as the base for
     * relative links.
     */
    private String currentUrl = "gemini://gem4me.example/prog/gemini2me.gmi";
    /**
     * Resolved link targets of the most recently parsed page, in document order.
     */
    private Vector linkUrls = new Vector();
    /**
     * URLs visited before currentUrl, most recent last. loadPage trims this to 30 entries, while
     * goForward appends without trimming.
     */
    private Vector backHistory = new Vector();
    private String currentPageContent = null;
    private String previousUrl = "";
    /**
     * Prefix for every fetch; set from RMS in startApp and replaced by Save on the Settings or
     * Proxy screens.
     */
    private String proxyBaseUrl = null;

    public void startApp() {
        display = Display.getDisplay(this);
        // Persisted state is read before anything else, so the first loadPage uses the restored
        // currentUrl and proxy.
        proxyBaseUrl = readProxyFromRMS();
        loadHistoryFromRMS();

        // Commands must exist before loadPage runs, because the loading list and page forms attach
        // them by reference and listeners compare them with ==.
        exitCommand = new Command("Exit", Command.EXIT, 7);
        selectCommand = new Command("Open", Command.ITEM, 1);
        backCommand = new Command("Back", Command.BACK, 2);
        aboutCommand = new Command("About", Command.HELP, 4);
        settingsCommand = new Command("Settings", Command.SCREEN, 6);
        forwardCommand = new Command("Forward", Command.ITEM, 3);
        historyCommand = new Command("History", Command.SCREEN, 5);

        // false, so the restored URL is not pushed onto the back history as a copy of itself.
        loadPage(currentUrl, false);
    }

    /**
     * http and https URLs go to the platform; everything else is resolved, recorded in history,
     * replaced by a placeholder list and fetched through the proxy on a new thread. addToHistory
     * is true for user navigation and false for back, forward and startup.
     */
    private void loadPage(final String url, boolean addToHistory) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            try {
                // platformRequest returns true when the MIDlet must exit before the platform can
                // handle the request, so the app ends itself in that case.
                if (platformRequest(url)) {
                    notifyDestroyed();
                }
            } catch (Exception e) {
                showError("Не удалось открыть внешнюю ссылку: " + e.getMessage());
            }
            return;
        }

        final String resolvedUrl = resolveUrl(url);

        if (addToHistory) {
            // The page being left is pushed, not the new one. With back [A], current B, opening C
            // gives back [A, B] and an empty forward stack.
            if (currentUrl != null && currentUrl.length() > 0) {
                backHistory.addElement(currentUrl);
                // Drops entries from the front, so the oldest URLs go first and at most 30 remain.
                while (backHistory.size() > 30) {
                    backHistory.removeElementAt(0);
                }
            }
            forwardHistory.removeAllElements();
        }

        currentUrl = resolvedUrl;
        loadingList = new List("Loading...", List.IMPLICIT);
        loadingList.addCommand(exitCommand);
        loadingList.addCommand(selectCommand);
        loadingList.addCommand(aboutCommand);
        loadingList.addCommand(settingsCommand);
        loadingList.setCommandListener(this);

        // Back and Forward are offered only if their stack is nonempty at the moment the list is
        // built.
        if (backHistory.size() > 0) loadingList.addCommand(backCommand);
        if (forwardHistory.size() > 0) loadingList.addCommand(forwardCommand);

        // The screen being left is pushed before the loading list replaces it.
        pushScreen(display.getCurrent());
        display.setCurrent(loadingList);

        // Connector.open and reading may block, so network work runs off the UI thread; the worker
        // then calls showParsedContent, showImage or showError directly.
        new Thread(new Runnable() {
            public void run() {
                InputStream is = null;
                InputStreamReader reader = null;
                HttpConnection conn = null;
    
                try {
                    // The resolved url is appended to the proxy base as is, with no encoding.
                    String proxyUrl = proxyBaseUrl + resolvedUrl;
                    conn = (HttpConnection) Connector.open(proxyUrl);
    
                
                    String contentType = conn.getHeaderField("Content-Type");
                    if (contentType != null && contentType.startsWith("image/")) {
                   
                    is = conn.openInputStream();
                    Image image = Image.createImage(is);
                    showImage(image, resolvedUrl);
                } else {
              
                    is = conn.openInputStream();
                    reader = new InputStreamReader(is, "UTF-8");
                    StringBuffer sb = new StringBuffer();
                    int c;
                    // Reads one char at a time until end of stream, so the whole page is held in
                    // memory before parsing.
                    while ((c = reader.read()) != -1) {
                        sb.append((char) c);
                    }
                    showParsedContent(sb.toString());
                    showParsedContent(sb.toString());
                }
                } catch (Exception e) {
                    // Any failure here, such as the proxy being unreachable, is treated as a proxy
                    // problem and leads to the proxy entry screen, with the error shown over it.
                    showProxyInputScreen();
                    showError("Ошибка подключения к прокси: " + e.getMessage());
                } finally {
                    // Closes in reverse order of opening; an IOException from one close skips the
                    // closes after it.
                    try {
                        if (reader != null) reader.close();
                        if (is != null) is.close();
                        if (conn != null) conn.close();
                    } catch (IOException e) {
                        showError("Ошибка при закрытии потоков: " + e.getMessage());
                    }
                }
            }
        }).start();
    }

    /**
     * Builds the page Form from gemtext. Lines are trimmed before parsing; inside preformatted
     * blocks they keep their leading whitespace. linkUrls is rebuilt from scratch on each call.
     */
    public void showParsedContent(String content) {

        // A new Form is built for each page, and every command is attached whatever the history
        // sizes, unlike on the loading list.
        Form contentForm = new Form("Gem4Me");
        contentForm.addCommand(forwardCommand);
        contentForm.addCommand(selectCommand);
        contentForm.addCommand(aboutCommand);
        contentForm.addCommand(settingsCommand);
        contentForm.addCommand(historyCommand);
        contentForm.addCommand(backCommand);
        contentForm.addCommand(exitCommand);

     
        // Capacity is at least 256 and grows to the URL length, so a long current URL still fits
        // in the field.
        final TextField addressField = new TextField("Url", currentUrl, Math.max(256, currentUrl.length()), TextField.ANY);
        contentForm.append(addressField);

        currentPageContent = content;
        String[] lines = splitLines(content);
        linkUrls.removeAllElements();

        boolean inCodeBlock = false;
        StringBuffer codeBuffer = new StringBuffer();

        boolean inImageBlock = false;
        String imageUrl = null;
        String imageMime = null;

        for (int i = 0; i < lines.length; i++) {
            // trim also strips the carriage return of CRLF lines, because splitLines splits on
            // newline only.
            String line = lines[i].trim(); 

            // Image blocks from the proxy: start marker, image URL line, MIME type line, end marker
            if (line.equals("##IMAGE_START##")) {
                inImageBlock = true;
                continue;
            } else if (line.equals("##IMAGE_END##")) {
                inImageBlock = false;
                // A placeholder item is added only when the block supplied a URL line; a block
                // without one adds nothing.
                if (imageUrl != null) {
                    StringItem viewImageItem = new StringItem("[View Image]", "Image Type: " + imageMime, StringItem.HYPERLINK);
                    final String finalImageUrl = imageUrl;
                    viewImageItem.setDefaultCommand(new Command("View", Command.ITEM, 1));
                    viewImageItem.setItemCommandListener(new ItemCommandListener() {
                        public void commandAction(Command c, Item item) {
                            loadImage(finalImageUrl);
                        }
                    });
                    contentForm.append(viewImageItem);
                }
                // Reset so that the next image block starts with no URL or MIME type.
                imageUrl = null;
                imageMime = null;
                continue;
            }

            // The first line inside a block is the URL and the second is the MIME type; any later
            // lines are ignored.
            if (inImageBlock) {
                if (imageUrl == null) {
                    imageUrl = line; 
                } else if (imageMime == null) {
                    imageMime = line;
                }
                continue;
            }
            // A fence must be exactly three backticks after trimming, so a line such as ```java is
            // treated as a text line. The buffered block is appended only when its closing fence
            // is reached.
            if (line.equals("```")) {
                inCodeBlock = !inCodeBlock;
                if (!inCodeBlock) {
                    contentForm.append(new StringItem("", codeBuffer.toString()));
                    codeBuffer.setLength(0);
                }
            } else if (inCodeBlock) {
                // The untrimmed line is used to keep indentation, and only its trailing carriage
                // return is removed.
                String codeLine = lines[i];
                if (codeLine.endsWith("\r")) codeLine = codeLine.substring(0, codeLine.length() - 1);
                codeBuffer.append(codeLine).append("\n");
            } else {
                // The URL ends at the first space or tab and the label is the rest. "=> /docs
                // Intro" gives trimmed "/docs Intro", splitIndex 5, URL "/docs" and text "Intro".
                if (line.startsWith("=>")) {
                    String trimmed = line.substring(2).trim();
                    int splitIndex = -1;

                    for (int j = 0; j < trimmed.length(); j++) {
                        char ch = trimmed.charAt(j);
                        if (ch == ' ' || ch == '\t') {
                            splitIndex = j;
                            break;
                        }
                    }

                    String linkUrl = trimmed;
                    String linkText = trimmed;
                    // With no whitespace, the URL also serves as the label.
                    if (splitIndex > -1) {
                        linkUrl = trimmed.substring(0, splitIndex).trim();
                        linkText = trimmed.substring(splitIndex).trim();
                    }

                    // Resolved against currentUrl, which loadPage has already set to this page's
                    // URL.
                    final String finalUrl = resolveUrl(linkUrl);
                    linkUrls.addElement(finalUrl);

                    StringItem linkItem = new StringItem("=>" + finalUrl, linkText, StringItem.HYPERLINK);
                    linkItem.setDefaultCommand(selectCommand);
                    linkItem.setItemCommandListener(new ItemCommandListener() {
                        public void commandAction(Command c, Item item) {
                            // Following a link records the current page in back history.
                            loadPage(finalUrl, true);
                        }
                    });

                    contentForm.append(linkItem);
                } else {
                    // Headings, lists, quotes and empty lines get no special treatment; each is
                    // added as a plain text item ending in a newline.
                    contentForm.append(new StringItem("", line + "\n"));
                }
            }
        }

        contentForm.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                if (c == exitCommand) {
                    saveHistoryToRMS();
                    notifyDestroyed();
                } else if (c == selectCommand || c == List.SELECT_COMMAND) {
                 
                    // Open loads whatever is in the address field, not a focused link. A blank
                    // field does nothing.
                    String newUrl = addressField.getString().trim();
                    if (newUrl.length() > 0) {
                        loadPage(newUrl, true);
                    }
                } else if (c == backCommand) {
                    goBack();
                } else if (c == forwardCommand) {
                    goForward();
                } else if (c == aboutCommand) {
                    showAboutScreen();
                } else if (c == settingsCommand) {
                    showSettingsScreen();
                } else if (c == historyCommand) {
                    showHistoryScreen();
                }
            }
        });

        // The form is shown and then pushed, so it is on top of the screen stack while visible.
        display.setCurrent(contentForm);
        currentPageContent = null;
        pushScreen(contentForm);
    }

    /**
     * Splits on newline only. A final newline adds no empty element, but inner empty lines do:
     * "a\n\nb\n" gives ["a", "", "b"]. Empty input gives an empty array.
     */
    private String[] splitLines(String input) {
        Vector lines = new Vector();
        int last = 0;
        for (int i = 0; i < input.length(); i++) {
            if (input.charAt(i) == '\n') {
                lines.addElement(input.substring(last, i));
                last = i + 1;
            }
        }
        if (last < input.length()) {
            lines.addElement(input.substring(last));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Moves the current URL onto the forward stack and loads the last back entry with addToHistory
     * false, so loadPage leaves both stacks as set here. With back [A, B] and current C, the
     * result is back [A], forward [C], and B is loaded.
     */
    private void goBack() {
        if (backHistory.size() > 0) {
            String previousUrl = (String) backHistory.elementAt(backHistory.size() - 1);
            backHistory.removeElementAt(backHistory.size() - 1);
            forwardHistory.addElement(currentUrl);
            loadPage(previousUrl, false);
        }
    }

    /**
     * Mirror of goBack: the last forward entry is loaded and the current URL is pushed onto back
     * history.
     */
    private void goForward() {
        if (forwardHistory.size() > 0) {
            String nextUrl = (String) forwardHistory.elementAt(forwardHistory.size() - 1);
            forwardHistory.removeElementAt(forwardHistory.size() - 1);
            backHistory.addElement(currentUrl);
            loadPage(nextUrl, false);
        }
    }

    private void showAboutScreen() {
        Form aboutForm = new Form("About");

        try {
            // The logo is optional; if the resource is missing, the IOException is ignored and the
            // form is shown without it.
            Image logo = Image.createImage("/g.png");
            aboutForm.append(logo);
        } catch (IOException e) {
        }

       
        // Read from the application descriptor or manifest attributes.
        String version = getAppProperty("MIDlet-Version");
        if (version == null) {
            version = "Unknown"; 
        }

        aboutForm.append("\nGem4Me " + version+"\n");
        aboutForm.append("Lightweight browser for the Gemini protocol running through web proxy. \n");
        aboutForm.append("Developer: @example_dev\n");
        aboutForm.append("Web site: https://gem4me.example\n");
        aboutForm.append("Current Proxy: " + proxyBaseUrl + "\n");

        aboutForm.addCommand(backCommand);
        aboutForm.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                if (c == backCommand) {
                    // Returns to the screen below this form in the screen stack.
                    popScreen();
                }
            }
        });

        display.setCurrent(aboutForm);
        pushScreen(aboutForm);
    }

    /**
     * Save and Clear Data are created inline without fields, so the listener matches them by
     * label; Back is matched by reference.
     */
    private void showSettingsScreen() {
        final Form settingsForm = new Form("Settings");
        final TextField proxyField = new TextField("Proxy", proxyBaseUrl, 256, TextField.URL);
        settingsForm.append(proxyField);
        settingsForm.addCommand(new Command("Save", Command.OK, 1));
        settingsForm.addCommand(new Command("Clear Data", Command.SCREEN, 2));
        settingsForm.addCommand(backCommand);

        settingsForm.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                if (c.getLabel().equals("Save")) {
                    // The field text is stored as is, even when empty, and applies to the next
                    // fetch; the settings form stays on screen.
                    proxyBaseUrl = proxyField.getString();
                    saveProxyToRMS(proxyBaseUrl);
                } else if (c.getLabel().equals("Clear Data")) {
                    Alert confirmAlert = new Alert(
                            "Confirm",
                            "All data will be erased. Continue?",
                            null,
                            AlertType.CONFIRMATION
                            );
                    confirmAlert.setTimeout(Alert.FOREVER);
                    confirmAlert.addCommand(new Command("Yes", Command.OK, 1));
                    confirmAlert.addCommand(new Command("No", Command.CANCEL, 2));
                    confirmAlert.setCommandListener(new CommandListener() {
                        public void commandAction(Command cmd, Displayable disp) {
                            // Only Yes clears the data; No returns to the form unchanged.
                            if (cmd.getLabel().equals("Yes")) {
                                // clearAllRMS also resets the in-memory history, current URL and
                                // proxy base.
                                clearAllRMS();
                                Alert successAlert = new Alert(
                                        "Done",
                                        "All data cleared",
                                        null,
                                        AlertType.INFO
                                        );
                                // The success alert closes after two seconds and then returns to
                                // the settings form.
                                successAlert.setTimeout(2000);
                                display.setCurrent(successAlert, settingsForm);
                            } else {
                                display.setCurrent(settingsForm);
                            }
                        }
                    });
                    display.setCurrent(confirmAlert);
                } else if (c == backCommand) {
                    popScreen();
                }
            }
        });
        display.setCurrent(settingsForm);
        pushScreen(settingsForm);
    }


    /**
     * Shown by the loadPage worker after a failed fetch, and then covered by the error alert.
     */
    private void showProxyInputScreen() {
        final Form proxyForm = new Form("Proxy");
        final TextField proxyField = new TextField("Enter new proxy:", proxyBaseUrl, 256, TextField.URL);
        proxyForm.append(proxyField);
        proxyForm.addCommand(new Command("Save", Command.OK, 1));
        proxyForm.addCommand(backCommand);
        proxyForm.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                if (c.getLabel().equals("Save")) {
                    proxyBaseUrl = proxyField.getString();
                    saveProxyToRMS(proxyBaseUrl);

                    // Retries currentUrl with addToHistory true, so the URL being retried is also
                    // pushed onto back history.
                    loadPage(currentUrl, true);
                } else if (c == backCommand) {
                    popScreen();
                }
            }
        });

        display.setCurrent(proxyForm);
        pushScreen(proxyForm);
    }

    private void showHistoryScreen() {
        final List historyList = new List("History", List.IMPLICIT);

        // Lists back history oldest first; forward entries are not shown.
        for (int i = 0; i < backHistory.size(); i++) {
            String url = (String) backHistory.elementAt(i);
            historyList.append(url, null);
        }
        historyList.addCommand(backCommand);
        historyList.addCommand(exitCommand);

        historyList.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                if (c == backCommand) {
                    popScreen();
                } else if (c == exitCommand) {
                    saveHistoryToRMS();
                    notifyDestroyed(); 
                } else {
                    // Any other command, including the implicit select, opens the chosen entry as
                    // new navigation.
                    String selectedUrl = historyList.getString(
                            historyList.getSelectedIndex()
                            );
                    loadPage(selectedUrl, true);

                }
            }
        });

        display.setCurrent(historyList);
        pushScreen(historyList);
    }

    /**
     * Returns DEFAULT_PROXY when the store is empty or reading fails. The store is created if
     * absent, and the first enumerated record is used. Bytes are decoded with the platform default
     * encoding, the same one saveProxyToRMS uses with getBytes.
     */
    private String readProxyFromRMS() {
        String proxy = DEFAULT_PROXY;
        RecordStore rs = null;
        RecordEnumeration re = null;
        try {
            rs = RecordStore.openRecordStore("GeminiProxy", true);
            if (rs.getNumRecords() > 0) {
                re = rs.enumerateRecords(null, null, false);
                if (re.hasNextElement()) {
                    int id = re.nextRecordId();
                    byte[] data = rs.getRecord(id);
                    proxy = new String(data);
                }
            }
        } catch (Exception e) {
            showError("Ошибка чтения прокси из RMS: " + e.getMessage());
        } finally {
            try {
                // Enumeration and store are released even after an error; failures here are
                // ignored.
                if (re != null) re.destroy();
                if (rs != null) rs.closeRecordStore();
            } catch (Exception e) {}
        }
        return proxy;
    }

    /**
     * Overwrites the first enumerated record if there is one and otherwise adds one, so writes
     * from this method keep the store at a single record.
     */
    private void saveProxyToRMS(String proxy) {
        RecordStore rs = null;
        RecordEnumeration re = null;
        try {
            rs = RecordStore.openRecordStore("GeminiProxy", true);
            byte[] data = proxy.getBytes();
            if (rs.getNumRecords() > 0) {
                re = rs.enumerateRecords(null, null, false);
                if (re.hasNextElement()) {
                    int id = re.nextRecordId();
                    rs.setRecord(id, data, 0, data.length);
                } else {
                    rs.addRecord(data, 0, data.length);
                }
            } else {
                rs.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
            showError("Ошибка сохранения прокси в RMS: " + e.getMessage());
        } finally {
            try {
                if (re != null) re.destroy();
                if (rs != null) rs.closeRecordStore();
            } catch (Exception e) {}
        }
    }

    /**
     * Before writing, each store is opened with create true, closed and then deleted. Opening
     * first means deleteRecordStore finds the store even on first use, and the recreated store
     * gives new records IDs from 1 in list order. The first exception stops the remaining saves
     * and shows an error.
     */
    private void saveHistoryToRMS() {
        try {
            RecordStore rsBack = RecordStore.openRecordStore("GeminiBackHistory", true);
            rsBack.closeRecordStore();
            RecordStore.deleteRecordStore("GeminiBackHistory");
            rsBack = RecordStore.openRecordStore("GeminiBackHistory", true);

            for (int i = 0; i < backHistory.size(); i++) {
                String url = (String) backHistory.elementAt(i);
                byte[] data = url.getBytes();
                rsBack.addRecord(data, 0, data.length);
            }
            rsBack.closeRecordStore();

            RecordStore rsForward = RecordStore.openRecordStore("GeminiForwardHistory", true);
            rsForward.closeRecordStore();
            RecordStore.deleteRecordStore("GeminiForwardHistory");
            rsForward = RecordStore.openRecordStore("GeminiForwardHistory", true);

            for (int i = 0; i < forwardHistory.size(); i++) {
                String url = (String) forwardHistory.elementAt(i);
                byte[] data = url.getBytes();
                rsForward.addRecord(data, 0, data.length);

            }
            rsForward.closeRecordStore();

            // Recreate the store so the URL is always record 1, as loadHistoryFromRMS expects
            RecordStore rsCurrent = RecordStore.openRecordStore("GeminiCurrentUrl", true);
            rsCurrent.closeRecordStore();
            RecordStore.deleteRecordStore("GeminiCurrentUrl");
            rsCurrent = RecordStore.openRecordStore("GeminiCurrentUrl", true);
            byte[] currentData = currentUrl.getBytes();
            rsCurrent.addRecord(currentData, 0, currentData.length);
            rsCurrent.closeRecordStore();

        } catch (Exception e) {
            showError("Ошибка сохранения истории: " + e.getMessage());
        }
    }

    /**
     * Reads records by ID from 1 to getNumRecords, relying on the consecutive IDs written by
     * saveHistoryToRMS. A missing store, opened with create false, throws; the error is swallowed
     * and that list stays empty.
     */
    private void loadHistoryFromRMS() {
        try {
            backHistory.removeAllElements();
            try {
                RecordStore rsBack = RecordStore.openRecordStore("GeminiBackHistory", false);
                for (int i = 1; i <= rsBack.getNumRecords(); i++) {
                    byte[] data = rsBack.getRecord(i);
                    String url = new String(data);
                    backHistory.addElement(url);
                }
                rsBack.closeRecordStore();
            } catch (Exception e) {}

            forwardHistory.removeAllElements();
            try {
                RecordStore rsForward = RecordStore.openRecordStore("GeminiForwardHistory", false);
                for (int i = 1; i <= rsForward.getNumRecords(); i++) {
                    byte[] data = rsForward.getRecord(i);
                    String url = new String(data);
                    forwardHistory.addElement(url);
                }
                rsForward.closeRecordStore();
            } catch (Exception e) {}
            try {
                RecordStore rsCurrent = RecordStore.openRecordStore("GeminiCurrentUrl", false);
                if (rsCurrent.getNumRecords() > 0) {
                    byte[] data = rsCurrent.getRecord(1);
                    // Replaces the field default only when a saved URL exists.
                    currentUrl = new String(data);
                }
                rsCurrent.closeRecordStore();
            } catch (Exception e) {}
        } catch (Exception e) {
            showError("Ошибка загрузки истории: " + e.getMessage());
        }
    }

    /**
     * Deletes each store separately so a missing one does not stop the rest, then resets the
     * in-memory state to defaults.
     */
    private void clearAllRMS() {
        try {
            String[] recordStores = {
                "GeminiProxy",
                "GeminiBackHistory",
                "GeminiForwardHistory",
                "GeminiCurrentUrl"
            };

            for (int i = 0; i < recordStores.length; i++) {
                try {
                    RecordStore.deleteRecordStore(recordStores[i]);
                } catch (Exception e) {
                }
            }

            backHistory.removeAllElements();
            forwardHistory.removeAllElements();
            currentUrl = "gemini://gemini.circumlunar.space/";
            proxyBaseUrl = DEFAULT_PROXY;

        } catch (Exception e) {
            showError("Ошибка при очистке данных: " + e.getMessage());
        }
    }

    /**
     * The loading alert has no timeout, so it stays until the worker shows the image or an error.
     */
    private void loadImage(final String url) {
        Alert loadingAlert = new Alert("Loading", "Loading image...", null, AlertType.INFO);
        loadingAlert.setTimeout(Alert.FOREVER);
        display.setCurrent(loadingAlert);

        new Thread(new Runnable() {
            public void run() {
                InputStream is = null;
                HttpConnection conn = null;

                try {
                    // The image flag is added as an extra query parameter after the URL.
                    String proxyUrl = proxyBaseUrl + url + "&get_image=1";
                    conn = (HttpConnection) Connector.open(proxyUrl);

                    int responseCode = conn.getResponseCode();
                    // Non-200 responses and non-image content types report an error and return;
                    // the finally block still closes the connection.
                    if (responseCode != HttpConnection.HTTP_OK) {
                        showError("Ошибка загрузки изображения: " + responseCode);
                        return;
                    }

                    String contentType = conn.getHeaderField("Content-Type");
                    if (contentType == null || !contentType.startsWith("image/")) {
                        showError("Неправильный тип содержимого: " + contentType);
                        return;
                    }

                    is = conn.openInputStream();
                    Image image = Image.createImage(is);
                    showImage(image, url);

                } catch (Exception e) {
                    showError("Ошибка загрузки изображения: " + e.getMessage());
                } finally {
                    try {
                        if (is != null) is.close();
                        if (conn != null) conn.close();
                    } catch (IOException e) {
                    }
                }
            }
        }).start();
    }

    /**
     * Called from worker threads. The image form is pushed so that Back returns to the screen
     * beneath it.
     */
    private void showImage(Image image, String url) {
        Form imageForm = new Form("Image: " + url);
        imageForm.addCommand(exitCommand);
        imageForm.addCommand(backCommand);
        try {
            imageForm.append(image);
            imageForm.append("\nURL: " + url);
            // Appending an image that the form cannot show is caught and replaced by an error
            // line.
            imageForm.append("\nSize: " + image.getWidth() + "x" + image.getHeight());
        } catch (Exception e) {
            imageForm.append("Ошибка отображения: " + e.getMessage());
        }
        imageForm.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                if (c == exitCommand) {
                    saveHistoryToRMS();
                    notifyDestroyed();
                } else if (c == backCommand) {
                    popScreen();
                }
            }
        });

        display.setCurrent(imageForm);
        pushScreen(imageForm);
    }

    /**
     * Absolute gemini, http and https URLs are returned unchanged; other URLs are joined to
     * currentUrl. Dot segments such as "../" are kept as written.
     */
    private String resolveUrl(String relativeUrl) {
        if (relativeUrl.startsWith("gemini://") ||
            relativeUrl.startsWith("http://") ||
            relativeUrl.startsWith("https://")) {
        return relativeUrl;
        }

        if (relativeUrl.startsWith("/")) {
        String baseUrl = currentUrl;
        int firstSlashPos = 0;
        int protoEnd = baseUrl.indexOf("://");
        // Without "://", firstSlashPos stays 0 and the whole currentUrl is used as the base.
        if (protoEnd > 0) {
            firstSlashPos = baseUrl.indexOf("/", protoEnd + 3);
        }
        if (firstSlashPos > 0) {
            baseUrl = baseUrl.substring(0, firstSlashPos);
        }
        return baseUrl + relativeUrl;
    } 
    else {
        String baseUrl = currentUrl;
        int lastSlashPos = baseUrl.lastIndexOf('/');

        // A last '/' that belongs to the scheme's "//" means the base has no path after the host.
        if (lastSlashPos > 0 && lastSlashPos != baseUrl.indexOf("://") + 2) {
            baseUrl = baseUrl.substring(0, lastSlashPos + 1);
        } else {
            baseUrl = baseUrl + "/";
        }

        return baseUrl + relativeUrl;
    }
    }

    /**
     * Removes the top entry, the screen being left, and shows the one beneath. Stack [page, about]
     * becomes [page] and the page is shown; if only one entry existed, nothing new is shown.
     */
    private void popScreen() {
        if (screenHistory.size() > 0) {
            screenHistory.removeElementAt(screenHistory.size() - 1);
        }
        if (screenHistory.size() > 0) {
            display.setCurrent((Displayable) screenHistory.lastElement());
        }
    }

    /**
     * Caps the stack at 30 by discarding the oldest screens.
     */
    private void pushScreen(Displayable screen) {
        screenHistory.addElement(screen);
        while (screenHistory.size() > 30) {
            screenHistory.removeElementAt(0);
        }
    }

    /**
     * Listener for the placeholder "Loading..." list: select reloads currentUrl with history, and
     * exit saves history and quits.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            saveHistoryToRMS();
            notifyDestroyed();
        } else if (c == selectCommand || c == List.SELECT_COMMAND) {
            // Retrying from the loading list pushes currentUrl onto back history before reloading
            // it.
            loadPage(currentUrl, true);
        }
    }

    public void pauseApp() {}

    /**
     * Called by the platform when it ends the MIDlet. The app's own exit paths save history before
     * notifyDestroyed, since that call does not invoke destroyApp.
     */
    public void destroyApp(boolean unconditional) {
        saveHistoryToRMS();
    }

    private void showError(String msg) {
        // Shown with the default timeout; the screen that was current before the alert comes back
        // afterwards.
        Alert alert = new Alert("Ошибка", msg, null, AlertType.ERROR);
        display.setCurrent(alert);
    }
}

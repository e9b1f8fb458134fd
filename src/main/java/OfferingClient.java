/*
 * Runs one offering cycle for a MIDP application on a background thread. run() dispatches on
 * AdCanvas.displayState: state 1 goes to processOffers, states 3 and 4 to handleCycleResult, and
 * state 5 to promptCouponPhone, and AdCanvas is signalled when the work ends. Before any cycle,
 * the constructor loads UI texts and the start URL from a stored record, the application
 * properties or the bundled /Strings.txt, and parseBaseUrl derives from that URL the host and path
 * prefixes every request uses. Requests go either through HttpConnection or as hand-built HTTP
 * over a socket kept open between calls, chosen by AdCanvas.socketSupport. Replies are
 * '|'-separated fields read into the static currentFields, nextFields and offerVectors through the
 * shared cursors segmentStart and offset. State survives between launches in RecordStores, several
 * named with a "cur_" or "next_" prefix picked by AdCanvas.autoAdvance, and reports that cannot be
 * sent are queued in offline stores and posted in a later cycle.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Instances run as threads through run(). Nearly all parsed data, counters and parsing cursors are
 * static, so whatever one instance loads stays visible to the next instance.
 */
public final class OfferingClient implements Runnable {
    /**
     * The connection stays open across socketPost calls and is replaced when needNewConnection is
     * set or it is null. handleCycleResult closes it and its streams at the end of a cycle that
     * does not wait for the intro.
     */
    public SocketConnection socketConn;// The socket connection used for communicating with the server

    //Output stream for sending requests over the socket
    public DataOutputStream socketOut;

    //Input stream for reading the response bytes from the socket
    public DataInputStream socketIn;

    //Reader over the incoming bytes, used to parse the response headers
    public InputStreamReader socketReader;
    /**
     * The part of firstUrl between the seven-character scheme prefix and the first '/'. It is also
     * used to build the link opened for menu action 6.
     */
    private String host;// The name of the host
    /**
     * host with ":82" appended; every socket connection targets it. It is only assigned when
     * firstUrl has a '/' after the host.
     */
    private String socketHost;// The name of the host with explicit port

    //Path prefix used for the socket requests
    public static String baseUrl;

    //Path of the campaign start page, used for socket requests
    private static String urlPath;
    /**
     * firstUrl cut just before "ClientStart". Page names such as offeringPage or mediaPage are
     * appended to it for HttpConnection requests, while baseUrl plays that role for socket
     * requests.
     */
    public static String serverUrl;

    //Cookies collected from the HTTP responses
    private static String cookies = "";
    /**
     * Set once the stored last offering (record 9) has been shown in state 3, so that a cancelled
     * cycle does not show it again. A state-4 pass resets it to false.
     */
    private static boolean lastOfferingShown = false;
    /**
     * Loaded by loadReportValues from the cancelled flag that saveReportValues stored. When the
     * pending counts are flushed, its negation is passed as the pending argument of
     * saveOfflineReport.
     */
    private static boolean offlineFlag;
    /**
     * Counts type-2 offerings replayed from stored data in state 3. saveUpdateCount(2) persists it
     * so that the next processOffers can report the total as n=<count> with event "1-2".
     */
    private static int bannerUpdateCount = 0;
    /**
     * Counts state-3 passes that found no offering to show. saveUpdateCount(1) persists it, and it
     * is later reported as n=<count> with an empty event code.
     */
    private static int emptyUpdateCount = 0;
    /**
     * Banner count read back from its store at the start of processOffers. A positive value
     * becomes one queued report and is then set back to 0.
     */
    private static int pendingBannerCount = 0;
    /**
     * Same role as pendingBannerCount, for the empty-offering count store.
     */
    private static int pendingEmptyCount = 0;

    /**
     * Raw text of the stored start offering (record 6). handleCycleResult replays it instead of
     * fetching a new offering when the cycle is offline or a campaign is already running.
     */
    private String offeringDetails = "";
    /**
     * Raw offering text chosen by handleCycleResult for the current state and handed to
     * parseOffers. Empty text makes parsing return false and leads to the no-offering report.
     */
    private String displayText = "";
    /**
     * Latest campaign-start reply, read either from record 5 or from the server. parseFields turns
     * it into currentFields, and it is stored back as record 5 when the cycle was not cancelled.
     */
    private String responseBody = "";
    /**
     * Campaign id sent as "ca". It is "0" when no stored start offering exists, otherwise
     * nextFields[0] of the stored or newly parsed offering.
     */
    private String campaignId;

    /**
     * AdLoader thread started when offerings are shown online. run() calls AdLoader.reset and
     * drops this reference after processOffers returns.
     */
    private AdLoader worker = null;

    /**
     * Keeps the state-3 branches from starting a second AdLoader thread once one has been started.
     */
    public static boolean workerStarted = false;
    /**
     * Set by readNumberChoice after a number was accepted. handleCycleResult uses it, together
     * with cancelled or retryPending, to try posting the offline queue at once.
     */
    private boolean finished = false;
    /**
     * Time stored by saveReportValues and reloaded by loadReportValues; it is sent as d=<time> in
     * the pending count reports.
     */
    private static long reportTimestamp;

    //Parsed campaign data
    public static String[] currentFields = new String[8];
    /**
     * currentFields holds the campaign-start reply: 0 is the "s" id (-1 ends the cycle), 1 the
     * client id, 2 enables the number prompts when "0", 3 and 4 are the language parameters, 5 is
     * "0" when registration is needed, and 7 is the retry count. nextFields holds the offering
     * header: 0 is sent as "ca", 1 as "oi", 4 is the message shown in forms, 6 is the offer count
     * and 7 the image name count.
     */
    public static String[] nextFields = new String[8];
    /**
     * One entry per offer. Each entry is a Vector holding a single Vector: element 0 is the type
     * as text and the rest are the offer's fields in reply order.
     */
    private Vector[] offerVectors;
    /**
     * Event code buffer for one offering. Slot 0 holds the number of handled offers; the following
     * slots hold codes that are joined with '-' and sent as the "ed" value.
     */
    private String[] reportCodes;
    /**
     * Image names read after the header when an offering is parsed with start=true. In state 1
     * each one is downloaded from mediaPage, and all are stored together.
     */
    private static String[] imageNames;
    /**
     * Number of offers handled so far in the current offering; it is written as text into
     * reportCodes[0].
     */
    private static int reportIndex;
    /**
     * Entries of the last parsed type-4 offer. Each starts with one action digit, followed by the
     * option text and an optional link beginning with "http".
     */
    private static String[] menuOptions;
    /**
     * Image bytes and optional audio bytes gathered while an offer is fetched live, then saved as
     * one media record.
     */
    private static Vector mediaBuffers;
    /**
     * Image bytes and optional audio bytes split from a stored media record when an offer is
     * replayed without a live download.
     */
    private static Vector pendingMedia;
    /**
     * Result of the last parseFields call. false means currentFields[5] was "0", which triggers
     * age and gender registration.
     */
    private static boolean hasOffer;
    /**
     * When true, the next socketPost opens a fresh socket and input streams and then clears it.
     * processOffers sets it at the start of every cycle.
     */
    private static boolean needNewConnection;

    //Offset from tokenizer parsing
    private static int offset;
    /**
     * Start index of the next field for parseFields and for parseOffers with loader=false.
     * Together with offset it forms one cursor shared by both methods, so their calls must not
     * interleave. AdLoader.segmentStart and AdLoader.offset are the cursor used for loader=true.
     */
    private static int segmentStart;

    /**
     * Set when an offer was handled outside state 1. It makes handleCycleResult call
     * returnToPrevious at the end of the cycle.
     */
    private static boolean retryFlag = false;

    //Language file ids from the campaign response
    private static String previousId;
    /**
     * currentFields[4] after the campaign-start request. A value different from previousId
     * triggers a language file download.
     */
    private static String latestId;
    /**
     * currentFields[3], sent as "la" when the language file is requested.
     */
    private static String currentMediaId;

    /**
     * Last value read from the client id store by getClientId.
     */
    private static String clientIdCache;

    //Which offering record was loaded: 0 start, 1 first, 2 game over, 3 last
    private static int displayState;

    /**
     * Loads the UI texts and addresses before any cycle runs, after first resetting resultCode.
     * Stored texts from IALanguageTexts take priority. Without them, each text comes from an
     * application property, and if any property is missing the code switches to /Strings.txt
     * through applyConfig. Any failure is caught and leaves the configuration as far as it got.
     */
    public OfferingClient() {
        AdCanvas.resultCode = 0;
        try {
            String[] aStr;
            aStr = loadLanguageTexts();
            // loadLanguageTexts returns null only when no stored record could be read, so this
            // branch is the path taken on first launch.
            if (aStr == null) {
                AdCanvas.disclaimerError = AdCanvas.midlet
                        .getAppProperty("IA-X-errorInDisclaimerNotice");
                AdCanvas.infoTitle = AdCanvas.midlet.getAppProperty("IA-X-disclaimerTitle");
                AdCanvas.infoBody = AdCanvas.midlet.getAppProperty("IA-X-disclaimerText");

                String okLabel;
                okLabel = AdCanvas.midlet.getAppProperty("IA-X-cmdOK");
                // A missing label falls back to a fixed command text so that the form still has a
                // usable command.
                if (okLabel != null)
                    AdCanvas.primaryCommand = new Command(okLabel, Command.OK, 1);
                else
                    AdCanvas.primaryCommand = new Command("OK", Command.OK, 1);

                String exitLabel;
                exitLabel = AdCanvas.midlet.getAppProperty("IA-X-cmdExit");
                if (exitLabel != null)
                    AdCanvas.secondaryCommand = new Command(exitLabel, Command.EXIT, 1);
                else
                    AdCanvas.secondaryCommand = new Command("EXIT", Command.EXIT, 1);

                AdCanvas.disclaimerError = AdCanvas.midlet
                        .getAppProperty("IA-X-errorInDisclaimerNotice");
                AdCanvas.offlineReportPage = AdCanvas.midlet
                        .getAppProperty("IA-X-offlineReportPageStr");
                AdCanvas.offeringPage = AdCanvas.midlet.getAppProperty("IA-X-getOfferingPageStr");
                AdCanvas.mediaPage = AdCanvas.midlet.getAppProperty("IA-X-mediaPageStr");
                AdCanvas.updateStatusPage = AdCanvas.midlet.getAppProperty("IA-X-updateStatusPageStr");
                AdCanvas.languageFilePage = AdCanvas.midlet.getAppProperty("IA-X-languageFilePageStr");
                AdCanvas.socketPort = AdCanvas.midlet.getAppProperty("IA-X-socketPort");
                String firstUrl;
                firstUrl = AdCanvas.midlet.getAppProperty("IA-X-firstURL");
                // The defaults are loaded only when at least one property is missing. With every
                // property present, aStr stays null here.
                if ((firstUrl == null) || (AdCanvas.disclaimerError == null)
                        || (AdCanvas.infoTitle == null) || (AdCanvas.infoBody == null)
                        || (okLabel == null) || (exitLabel == null)
                        || (AdCanvas.offlineReportPage == null) || (AdCanvas.offeringPage == null)
                        || (AdCanvas.mediaPage == null) || (AdCanvas.updateStatusPage == null)
                        || (AdCanvas.languageFilePage == null) || (AdCanvas.socketPort == null)) {
                    //here if any of above values are null it will load the default file
                    //from resource folder
                    aStr = loadDefaultStrings();
                    // applyConfig overwrites every text set above, including the command labels,
                    // and also runs parseBaseUrl on the URL line of the resource.
                    applyConfig(aStr);
                }
                // Runs after applyConfig, so the firstURL property, not the resource value,
                // decides the host and the paths.
                parseBaseUrl(firstUrl);
                // When every property was present, aStr is null and saveLanguageTexts writes
                // nothing, so the properties are read again on the next launch. Otherwise the
                // default strings are stored for later launches.
                saveLanguageTexts(aStr);
                return;
            }
            // Stored language texts exist, use them for this session.
            applyConfig(aStr);
        } catch (Exception exception1) {
            // A failure ends construction silently; fields not yet set keep their earlier values.
            return;
        }
    }

    /**
     * Maps a text array by position onto the AdCanvas fields, so the array needs at least 42
     * entries. Stored texts, /Strings.txt lines and downloaded language files all share this
     * layout. Index 17 is read and discarded. Each value passes through trimLine, so null entries
     * become "". An index beyond the end of the array throws, and processOffers catches that to
     * fall back to the defaults.
     */
    private void applyConfig(String[] aStr) {
        AdCanvas.errorMessage = trimLine(aStr[0]);
        AdCanvas.disclaimerError = trimLine(aStr[1]);
        AdCanvas.messageTitle = trimLine(aStr[2]);
        AdCanvas.infoTitle = trimLine(aStr[3]);
        AdCanvas.infoBody = trimLine(aStr[4]);
        AdCanvas.errorTitle = trimLine(aStr[5]);
        AdCanvas.warningTitle = trimLine(aStr[6]);
        AdCanvas.warningBody = trimLine(aStr[7]);
        AdCanvas.inputTitle = trimLine(aStr[8]);
        AdCanvas.codeTitle = trimLine(aStr[9]);
        AdCanvas.codeLabel = trimLine(aStr[10]);
        AdCanvas.supportTitle = trimLine(aStr[11]);
        AdCanvas.supportBody = trimLine(aStr[12]);
        AdCanvas.primaryCommand = new Command(trimLine(aStr[13]), Command.OK, 1);
        AdCanvas.secondaryCommand = new Command(trimLine(aStr[14]), Command.EXIT, 1);
        AdCanvas.cancelCommand = new Command(trimLine(aStr[15]), Command.OK, 1);
        AdCanvas.inputLabel = trimLine(aStr[16]);
        trimLine(aStr[17]);
        AdCanvas.genderLabel = trimLine(aStr[18]);
        AdCanvas.smsPrefix = trimLine(aStr[19]);
        AdCanvas.choiceItems = new String[2];
        AdCanvas.choiceItems[0] = trimLine(aStr[20]);
        AdCanvas.choiceItems[1] = trimLine(aStr[21]);
        AdCanvas.primaryTitle = trimLine(aStr[22]);
        AdCanvas.primaryLabel = trimLine(aStr[23]);

        parseBaseUrl(trimLine(aStr[24]));

        AdCanvas.unreachableText = trimLine(aStr[25]);
        AdCanvas.textDirection = trimLine(aStr[26]);

        AdCanvas.rtlLayout = false;
        // rtlLayout is reset to false first, so that a later language file without "right-to-left"
        // can switch the layout back.
        if (AdCanvas.textDirection.indexOf("right-to-left") != -1) {
            AdCanvas.rtlLayout = true;
        }
        String aSendAttempts;
        aSendAttempts = trimLine(aStr[27]);
        // An empty value keeps the current sendAttempts, and the empty catch ignores a non-numeric
        // value.
        if (!aSendAttempts.equals("")) {
            try {
                AdCanvas.sendAttempts = Integer.valueOf(aSendAttempts);
            } catch (Exception exception) {
            }
        }
        AdCanvas.auxText = trimLine(aStr[28]);
        AdCanvas.spareTitle = trimLine(aStr[29]);
        AdCanvas.spareText = trimLine(aStr[30]);
        AdCanvas.secondaryTitle = trimLine(aStr[31]);
        AdCanvas.secondaryLabel = trimLine(aStr[32]);

        String aSocketSupport;
        // The text value is used only when socketSupport is neither 0 nor 1, so a transport
        // already chosen elsewhere wins. An unparsable value falls back to 0, which selects
        // HttpConnection.
        if (AdCanvas.socketSupport == -1
                || !((AdCanvas.socketSupport == 0) || (AdCanvas.socketSupport == 1))) {
            aSocketSupport = trimLine(aStr[33]);
            if (!aSocketSupport.equals("")) {
                try {
                    AdCanvas.socketSupport = Integer.valueOf(aSocketSupport);
                } catch (Exception exception) {
                    AdCanvas.socketSupport = 0;
                }
            }
        }

        AdCanvas.scrollText = trimLine(aStr[34]);
        AdCanvas.extraText = trimLine(aStr[35]);
        AdCanvas.reverseText = false;
        // reverseText becomes true when the extra text contains "inverted".
        if (AdCanvas.extraText.indexOf("inverted") != -1) {
            AdCanvas.reverseText = true;
        }

        // The last six entries mirror the page-name and socket-port application properties read in
        // the constructor.
        AdCanvas.offlineReportPage = trimLine(aStr[36]);
        AdCanvas.offeringPage = trimLine(aStr[37]);
        AdCanvas.mediaPage = trimLine(aStr[38]);
        AdCanvas.updateStatusPage = trimLine(aStr[39]);
        AdCanvas.languageFilePage = trimLine(aStr[40]);
        AdCanvas.socketPort = trimLine(aStr[41]);
    }

    /**
     * Derives every address used later from the start URL. Take a URL whose part after the scheme
     * is h/a/b/ClientStart?q=1: firstUrl drops "?q=1", host is "h", socketHost is "h:82",
     * serverUrl ends just before "ClientStart", urlPath is "/a/b/ClientStart" and baseUrl is
     * "/a/". The URL must contain "ClientStart" and a '/' after the host, otherwise a substring
     * call throws.
     */
    private void parseBaseUrl(String rawUrl) {
        int i;
        i = rawUrl.indexOf("?");
        AdCanvas.firstUrl = rawUrl;
        if (i >= 0) {
            AdCanvas.firstUrl = rawUrl.substring(0, i);
        }
        // Strip the "http://" prefix
        host = AdCanvas.firstUrl.substring(7);
        int urlIndex;
        urlIndex = host.indexOf("/");
        if (urlIndex != -1) {
            host = host.substring(0, urlIndex);
            socketHost = host + ":82";
        }
        serverUrl = AdCanvas.firstUrl.substring(0, AdCanvas.firstUrl
                .indexOf("ClientStart"));
        urlPath = AdCanvas.firstUrl.substring(7).substring(urlIndex);
        String nextUrl;
        nextUrl = urlPath.substring(1);
        urlIndex = nextUrl.indexOf("/");
        // urlIndex is measured in nextUrl, which lacks the leading '/' of urlPath, so +2 keeps the
        // second slash. For example, "a/b/ClientStart" gives 1, and "/a/b/ClientStart" cut at 3
        // gives "/a/".
        baseUrl = urlPath.substring(0, urlIndex + 2);
    }

    /**
     * Normalises one text line. null or empty gives "". A line containing a carriage return loses
     * its last character, so "Exit\r" read from a file with CRLF line ends becomes "Exit".
     */
    private static String trimLine(String aStr) {
        String line;
        if (aStr == null || aStr.equals("")) {
            line = "";
        } else {
            int index = aStr.indexOf("\r");
            if (index != -1) {
                line = aStr.substring(0, aStr.length()-1);
            } else {
                line = aStr;
            }
        }
        return line;
    }


    /**
     * Loads the stored campaign state, requests the campaign start, refreshes
     * the language file when its version changed, asks for age and gender when
     * needed and then handles the offerings of this cycle.
     *
     * @return the result code
     */
    private byte processOffers() {
        try {
            // Forces socketPost to open a fresh connection for the first request of this cycle.
            needNewConnection = true;

            // Must run before any record access. It restores autoAdvance, which chooses between
            // the "cur_" and "next_" stores, along with pollCount, replyAttempts and timedOut.
            loadStatus();

            AdCanvas.clientId = getClientId();

            // "-1" means no client id is stored yet, so this is a first run, which the else branch
            // handles.
            if (!AdCanvas.clientId.equals("-1")) {
                AdCanvas.keepRunning = false;
                // With pollCount at 2 or more, the cur_/next_ store pair flips on every cycle, and
                // the choice is persisted at once.
                if (AdCanvas.pollCount >= 2) {
                    AdCanvas.autoAdvance = !AdCanvas.autoAdvance;
                    saveStatus();
                }

                responseBody = readRecord(5);
                // No stored campaign reply exists. keepRunning marks a fresh start, and the pause
                // and reply counters are cleared.
                if ((responseBody == null) || responseBody.equals("")) {
                    AdCanvas.keepRunning = true;
                    AdCanvas.finished = false;
                    AdCanvas.paused = false;
                    AdCanvas.replyAttempts = 0;
                    saveStatus();

                    campaignId = "0";
                } else {

                    // Restores currentFields from the stored reply so the cycle can continue
                    // offline if the request below is skipped or fails.
                    hasOffer = parseFields(responseBody);
                    AdCanvas.keepRunning = false;

                    // Save this to compare after the call
                    previousId = currentFields[4];

                    // currentFields[7] must be numeric; a bad value throws into the outer catch,
                    // which shows an error form.
                    AdCanvas.retryCount = Integer.parseInt(currentFields[7]);

                    offeringDetails = readRecord(6);

                    // Parsing with start=true fills nextFields, offerVectors and imageNames from
                    // the stored start offering. An empty record makes parseOffers return false
                    // without touching them.
                    parseOffers(offeringDetails, true, false);
                    AdCanvas.finished = false;

                    campaignId = "0";
                    // finished means a stored start offering is ready to replay; its campaign id
                    // is sent with the next request.
                    if (!offeringDetails.equals("")) {
                        AdCanvas.finished = true;
                        campaignId = nextFields[0];
                    }
                }
            } else {
                // First run: no stored state is trusted, so the counters are cleared and
                // persisted.
                AdCanvas.finished = false;
                AdCanvas.paused = false;
                AdCanvas.replyAttempts = 0;
                saveStatus();

                campaignId = "0";
            }

            if (AdCanvas.disclaimerFlag == 1) {

                // The info form appears on a fresh start, when no stored offering exists, after a
                // timeout, or when the retry budget is spent: retryCount - replyAttempts - 1 <= 0,
                // e.g. retryCount 3 with replyAttempts 2 gives 0. The wait has no timeout, and
                // resultCode 1 from the form ends the cycle.
                if (((AdCanvas.keepRunning) || (!AdCanvas.finished) || (AdCanvas.timedOut) || ((AdCanvas.retryCount - AdCanvas.replyAttempts - 1) <= 0))) {
                    AdCanvas.getInstance().showInfoForm();

                    AdCanvas.showCurrentForm();

                    AdCanvas.waitOn(AdCanvas.signalLock, -1);

                    if (AdCanvas.resultCode == 1) {
                        return AdCanvas.resultCode;
                    }
                }
            } else {
                // Without the disclaimer the form counts as built, so a later failure shows
                // disclaimerError instead of errorMessage.
                AdCanvas.formBuilt = true;
            }
            //initialize offline report values
            loadReportValues();

            // Both counts are loaded before use. A missing store leaves the previous static value
            // in place.
            loadUpdateCount(2);
            loadUpdateCount(1);

            // reportTimestamp comes from loadReportValues above and keeps its previous value when
            // nothing is stored.
            String reportParams = "d=" + reportTimestamp;
            // A leftover banner count becomes one queued report: a count of 3 gives ".../n=3" with
            // event "1-2". When offlineFlag is true, the pending argument is false, so
            // saveOfflineReport strips the "s=" part.
            if (pendingBannerCount > 0) {
                saveOfflineReport(reportParams + "/" + "s" + "=" + currentFields[0] + "/" + "oi" + "=1/" + "n" + "=" + pendingBannerCount,
                        "1-2", false, !offlineFlag);
                pendingBannerCount = 0;
                bannerUpdateCount = 0;
                saveUpdateCount(2);
            }
            // The empty-offering count is queued the same way, but with an empty event code.
            if (pendingEmptyCount > 0) {
                saveOfflineReport(reportParams + "/" + "s" + "=" + currentFields[0] + "/" + "oi" + "=1/" + "n" + "=" + pendingEmptyCount,
                        "", false, !offlineFlag);
                pendingEmptyCount = 0;
                emptyUpdateCount = 0;
                saveUpdateCount(1);
            }
            // Returning client with a stored start offering: the start request carries "ci" and
            // the stored campaign id.
            if (!AdCanvas.keepRunning && AdCanvas.finished) {
                String[] startProps = {"ca", campaignId, "cn", AdCanvas.contentName, "w",
                        AdCanvas.widthText, "h", AdCanvas.heightText, "v", "189722", "po",
                        AdCanvas.portal, "ci", AdCanvas.clientId};
                try {
                    // While retries remain and no timeout was recorded, no request is made.
                    // Instead, sendWithRetry queues the start URL for the offline report and marks
                    // the cycle cancelled, so the cycle runs from stored data.
                    if (!AdCanvas.timedOut && AdCanvas.retryCount - AdCanvas.replyAttempts - 1 > 0) {
                        sendWithRetry(startProps, false);
                    } else {
                        if (AdCanvas.socketSupport == 1) {
                            byte[] responseBytes;
                            // Socket requests send only the path, because the socket already
                            // targets socketHost; HTTP requests need the full firstUrl.
                            responseBytes = socketPost(AdCanvas.buildUrl(urlPath, startProps, false), "");
                            if (responseBytes != null)
                                responseBody = new String(responseBytes, "UTF-8");
                        } else {
                            responseBody = fetchText(AdCanvas.buildUrl(AdCanvas.firstUrl, startProps, false));
                        }
                        hasOffer = parseFields(responseBody);
                        AdCanvas.cancelled = false;
                        AdCanvas.logoShown = false;
                        AdCanvas.getInstance().startState((byte) 3);
                    }
                } catch (Exception exception) {
                    // A failed start request marks the cycle cancelled. replyAttempts restarts
                    // from 0 unless a timeout was already recorded. When sendAttempts -
                    // replyAttempts <= 0 (e.g. 2 - 2), the unreachable message is shown for up to
                    // 4 s and the cycle ends with 1. Otherwise the request is queued with timedOut
                    // set.
                    AdCanvas.cancelled = true;
                    if (!AdCanvas.timedOut) {
                        AdCanvas.replyAttempts = 0;
                    }
                    if (AdCanvas.sendAttempts - AdCanvas.replyAttempts <= 0) {
                        AdCanvas.showErrorForm(AdCanvas.unreachableText);
                        AdCanvas.showCurrentForm();
                        AdCanvas.requestStop();
                        AdCanvas.waitOn(AdCanvas.signalLock, 4000);
                        AdCanvas.resultCode = 1;
                        return 1;
                    }
                    sendWithRetry(startProps, true);
                }
            } else {
                // First run or no stored offering: the request identifies the device with "eci"
                // and userId instead of "ci", always over HttpConnection. A failure goes to the
                // outer catch.
                String[] aStr = {"ca", campaignId, "cn", AdCanvas.contentName, "w",
                        AdCanvas.widthText, "h", AdCanvas.heightText, "v", "189722", "po",
                        AdCanvas.portal, "eci", AdCanvas.userId};

                responseBody = fetchText(AdCanvas.buildUrl(AdCanvas.firstUrl, aStr, false));
                hasOffer = parseFields(responseBody);
                AdCanvas.cancelled = false;
                // "-1" as the previous id makes the comparison below request the language file,
                // unless the server also answers "-1".
                previousId = "-1";
            }

            // The client id from the server replaces the local one and is stored right away.
            AdCanvas.clientId = currentFields[1];
            saveClientId(AdCanvas.clientId);
            if (hasOffer) {
                // Campaign id -1 in the reply ends the cycle with result 0, before the language
                // file or registration steps.
                if (Integer.parseInt(currentFields[0]) == -1) {
                    AdCanvas.resultCode = 0;
                    return AdCanvas.resultCode;
                }
            }
            // Reload the language file when its version changed

            currentMediaId = currentFields[3];
            latestId = currentFields[4];

            // The language file is fetched from languageFilePage under the same prefix as
            // serverUrl. The code falls back to /Strings.txt in three cases: the first line is
            // "FileNotFound" or "InvalidParameters", applyConfig cannot map the file (e.g. fewer
            // than 42 lines), or the request fails. If that fallback also fails, the cycle ends
            // with 1. applyConfig reruns parseBaseUrl, so a downloaded file can move later
            // requests to another server path.
            if (!latestId.equals(previousId)) {
                String[] aStr = {"la", currentMediaId, "sv", latestId, "po",
                        AdCanvas.portal};

                int urlL = AdCanvas.firstUrl.indexOf("ClientStart");
                String prefix = AdCanvas.firstUrl.substring(0, urlL);
                String statusURL = prefix + AdCanvas.languageFilePage + "?";

                String languageUrl;
                try {
                    languageUrl = AdCanvas.buildUrl(statusURL, aStr, false);
                    InputStreamReader isr;
                    isr = openHttpReader(languageUrl, "");
                    String[] texts;
                    texts = splitLines(isr);

                    if (texts[0].equals("FileNotFound")
                            || texts[0].equals("InvalidParameters")) {
                        texts = loadDefaultStrings();
                        applyConfig(texts);
                        saveLanguageTexts(texts);
                    } else {
                        try {
                            applyConfig(texts);
                            saveLanguageTexts(texts);
                        } catch (Exception exception) {
                            texts = loadDefaultStrings();
                            applyConfig(texts);
                            saveLanguageTexts(texts);
                        }
                    }
                } catch (Exception exception) {
                    try {
                        //If we get exception, use the default file.
                        String[] texts;
                        texts = loadDefaultStrings();
                        applyConfig(texts);
                        saveLanguageTexts(texts);
                    } catch (Exception e) {
                        AdCanvas.resultCode = 1;
                        return AdCanvas.resultCode;
                    }
                }
            }

            // Register the user with age and gender
            if (!hasOffer) {
                // hasOffer false means currentFields[5] was "0": the user must be registered with
                // age and gender before offerings are sent.
                int genderChoice = -1;

                String aGender, aAge;

                aGender = AdCanvas.midlet.getAppProperty("IA-X-gender");
                aAge = AdCanvas.midlet.getAppProperty("IA-X-age");

                int aAgeInteger = 0;

                // The properties are used only when both exist and the gender is "boy" or "girl".
                // Otherwise the AdCanvas presets are used, or the user is asked.
                if ((aAge == null) || (aGender == null) || aAge.equals("")
                        || aGender.equals("")
                        || !(aGender.equals("boy") || aGender.equals("girl"))) {

                    if ((AdCanvas.presetAge == -1) || AdCanvas.presetGender.equals("")
                            || (AdCanvas.presetGender == null)) {
                        aAge = "";
                        // The input form repeats until the age parses to a number from 1 to 120
                        // and a gender is selected; "130" or "abc" shows the form again. Each wait
                        // has no timeout.
                        while (aAge.equals("")
                                || (genderChoice == -1) || (aAgeInteger <= 0)
                                || !(aAgeInteger <= 120)) {

                            AdCanvas.showInputForm();

                            AdCanvas.showCurrentForm();

                            AdCanvas.waitOn(AdCanvas.signalLock, -1);

                            aAge = AdCanvas.inputField.getString();
                            try {
                                aAgeInteger = Integer.parseInt(aAge);
                            } catch (Exception exception) {

                            }
                            genderChoice = AdCanvas.choiceGroup.getSelectedIndex();
                        }

                        // Choice index 0 maps to "boy", and any other selected index gives "girl".
                        aGender = "girl";
                        if (genderChoice == 0) {
                            aGender = "boy";
                        }
                    } else {
                        aGender = AdCanvas.presetGender;
                        aAge = "" + AdCanvas.presetAge;
                    }
                } else {
                    // The gender from the properties is valid here. Only an out-of-range age, e.g.
                    // "0" or "121", falls back to the same input loop, which then also asks for
                    // the gender.
                    try {
                        try {
                            aAgeInteger = Integer.parseInt(aAge);
                        } catch (Exception ex) {
                            aAgeInteger = 0;
                        }

                        String logicGender;
                        if ((aGender.equals("girl") || (aGender.equals("boy")))) {
                            logicGender = aGender;
                        } else {
                            logicGender = "";
                        }
                        aGender = logicGender;

                        if (!(((aAgeInteger > 0) && (aAgeInteger <= 120)))) {
                            aAge = "";
                            while (aAge.equals("") || (genderChoice == -1)
                                    || (aAgeInteger <= 0)
                                    || !(aAgeInteger <= 120)) {

                                AdCanvas.showInputForm();

                                AdCanvas.showCurrentForm();

                                AdCanvas.waitOn(AdCanvas.signalLock, -1);

                                aAge = AdCanvas.inputField.getString();
                                try {
                                    aAgeInteger = Integer.parseInt(aAge);
                                } catch (Exception exception) {

                                }
                                genderChoice = AdCanvas.choiceGroup.getSelectedIndex();
                            }
                            aGender = "girl";
                            if (genderChoice == 0) {
                                aGender = "boy";
                            }
                        }
                    } catch (Exception x) {

                    }
                }

                String aNickName;
                aNickName = AdCanvas.midlet.getAppProperty("IA-X-nickName");

                if ((aNickName == null) || aNickName.equals("")) {
                    // A missing nickname is sent as "a", so the "ni" parameter of this request is
                    // not empty.
                    aNickName = "a";
                }

                // "ca" is "0" for registration, and "s" repeats the campaign-start id.
                String[] registerProps = {"ca", "0", "w", AdCanvas.widthText, "h",
                        AdCanvas.heightText, "v", "189722", "cn", AdCanvas.contentName,
                        "ni", aNickName, "a", aAge, "g", aGender, "s",
                        currentFields[0], "po", AdCanvas.portal, "ci", AdCanvas.clientId};

                if (AdCanvas.socketSupport == 1) {
                    byte[] responseBytes;
                    responseBytes = socketPost(AdCanvas.buildUrl(urlPath, registerProps, false), "");
                    if (responseBytes != null)
                        responseBody = new String(responseBytes, "UTF-8");
                } else {
                    responseBody = fetchText(AdCanvas.buildUrl(AdCanvas.firstUrl, registerProps, false));
                }
                hasOffer = parseFields(responseBody);

                // A registration reply that carries offerings starts AdCanvas state 3 at once.
                if (hasOffer) {
                    AdCanvas.logoShown = false;
                    AdCanvas.getInstance().startState((byte) 3);
                }
                AdCanvas.clientId = currentFields[1];
            }
            // Repeats the campaign-end check, this time for the registration reply.
            if (hasOffer) {
                if (Integer.parseInt(currentFields[0]) == -1) {
                    AdCanvas.resultCode = 0;
                    return AdCanvas.resultCode;
                }
            }

            // A cancelled cycle ran from stored data, so it keeps the old record 5 and client id
            // instead of overwriting them.
            if (!AdCanvas.cancelled) {
                saveRecord(AdCanvas.autoAdvance, responseBody, 5);
                saveClientId(AdCanvas.clientId);
            }
            // The offerings, media and reports of this cycle are handled by handleCycleResult.
            AdCanvas.resultCode = handleCycleResult();
            return AdCanvas.resultCode;
        } catch (Throwable e) {
            // Any failure shows an error for up to 4 s. The result is forced to 1 only when the
            // form was built.
            if (AdCanvas.formBuilt) {
                AdCanvas.showErrorForm(AdCanvas.disclaimerError);
                AdCanvas.showCurrentForm();
                AdCanvas.requestStop();
                AdCanvas.waitOn(AdCanvas.signalLock, 4000);
                AdCanvas.resultCode = 1;
                return AdCanvas.resultCode;
            } else {
                AdCanvas.showErrorForm(AdCanvas.errorMessage);
                AdCanvas.showCurrentForm();
                AdCanvas.requestStop();
                AdCanvas.waitOn(AdCanvas.signalLock, 4000);
            }
        }
        return AdCanvas.resultCode;
    }

    /**
     * Queues a campaign-start request instead of sending it. cancelled makes the rest of the cycle
     * use stored data, replyAttempts grows by one, and the status is persisted before queueing.
     * When no start report exists yet, the URL goes to IAStartOffReport with an empty "ed" and a
     * timestamp. Otherwise it is added through saveOfflineReport with loader=true, which stores
     * only a timestamp marker once the offline store holds records; loadOfflineReport expands that
     * marker back into the start URL.
     */
    private static void sendWithRetry(String[] messageProps, boolean messageNeedsReturn) {
        AdCanvas.cancelled = true;
        AdCanvas.timedOut = messageNeedsReturn;

        AdCanvas.replyAttempts++;

        AdCanvas.waitingReply = true;
        saveStatus();

        String rawStartReport;
        rawStartReport = loadStartReport();
        String report = "";
        String messageTarget;
        messageTarget = AdCanvas.buildUrl("ClientStart", messageProps, false);
        if (!rawStartReport.equals("")) {//is in the store
            saveOfflineReport(messageTarget, report, true, false);
        } else {//not in store
            saveStartReport(messageTarget);
        }
    }

    /**
     * Handles the offering part of a cycle: after processOffers in state 1, or on its own for
     * AdCanvas states 3 and 4. It posts any queued offline report, picks the offering text for the
     * state, parses it and downloads media when online. It then shows each offer by type (1 logo
     * with optional audio, 2 image with optional audio, 4 choice menu) and reports the event codes
     * live or into the offline queue. It ends by waiting for the intro or by closing the socket
     * and signalling AdCanvas with 3, and returns resultCode.
     */
    private byte handleCycleResult() {
        //here try to send offline report
        try {
            byte[] responseBytes;
            String reportPayload;// to read the offline report store

            // The queue is posted only in a state-1 cycle that is not cancelled; otherwise
            // needNewConnection is cleared.
            if (AdCanvas.cancelled || AdCanvas.displayState != 1) {
                needNewConnection = false;
            } else {
                // The payload is the start report followed by every offline record, joined with
                // '~'. An empty payload means nothing is queued.
                reportPayload = loadOfflineReport(loadStartReport());
                if (!(reportPayload == null) && !reportPayload.equals("")) {
                    String[] reportProps = {"d",
                            Long.toString(System.currentTimeMillis()),
                            "ci", AdCanvas.clientId};

                    if (AdCanvas.displayState == 1) {
                        try {
                            if (AdCanvas.socketSupport == 1) {
                                responseBytes = socketPost(AdCanvas.buildUrl(baseUrl + AdCanvas.offlineReportPage, reportProps, false), reportPayload);
                            } else {
                                responseBytes = httpRequest(AdCanvas.buildUrl(serverUrl + AdCanvas.offlineReportPage, reportProps, false), reportPayload);
                            }

                            // After a successful post the retry counters settle. If a timeout was
                            // recorded or the budget is spent, they reset to zero. Otherwise
                            // timedOut is cleared and replyAttempts grows unless waitingReply is
                            // set.
                            if (AdCanvas.timedOut
                                    || AdCanvas.retryCount - AdCanvas.replyAttempts
                                    - 1 <= 0) {
                                if (AdCanvas.replyAttempts != 0 || AdCanvas.timedOut) {
                                    AdCanvas.replyAttempts = 0;
                                    AdCanvas.timedOut = false;
                                    saveStatus();
                                }
                            } else {
                                AdCanvas.timedOut = false;
                                if (!AdCanvas.waitingReply)
                                    AdCanvas.replyAttempts++;
                                saveStatus();
                            }
                            // Only a reply containing "offlineReportOK" clears the queued reports
                            // and counts; any other reply leaves them for the next cycle.
                            if (responseBytes != null && new String(responseBytes).indexOf("offlineReportOK") != -1) {
                                clearReportStores();
                            }
                            AdCanvas.retryPending = false;
                        } catch (Exception exception) {
                            // A failed post makes the rest of the cycle work offline through
                            // retryPending and records the timeout. replyAttempts restarts at 1,
                            // unless a timeout was already recorded, in which case it grows by
                            // one.
                            needNewConnection = false;
                            AdCanvas.retryPending = true;

                            if (!AdCanvas.timedOut) {
                                AdCanvas.replyAttempts = 0;
                            }
                            AdCanvas.timedOut = true;
                            AdCanvas.replyAttempts += 1;
                            saveStatus();
                        }
                    } else {
                        if (AdCanvas.socketSupport == 1) {
                            responseBytes = socketPost(AdCanvas.buildUrl(baseUrl + AdCanvas.offlineReportPage, reportProps, false),
                                    reportPayload);
                        } else {
                            responseBytes = httpRequest(AdCanvas.buildUrl(serverUrl + AdCanvas.offlineReportPage,
                                    reportProps, false), reportPayload);
                        }

                        AdCanvas.retryPending = false;
                        if (responseBytes != null && new String(responseBytes).indexOf("offlineReportOK") != -1) {
                            clearReportStores();
                        }
                    }
                }
            }

            switch (AdCanvas.displayState) {
                case 1:
                    // The stored start offering is replayed, muted, in two cases: the cycle is
                    // offline, or a campaign is running and currentFields[6] is not "0". Otherwise
                    // a new offering is fetched with "ca" and "oi" set to "0".
                    if (AdCanvas.cancelled || AdCanvas.retryPending
                            || (!campaignId.equals("0") && !currentFields[6].equals("0"))) {
                        AdCanvas.soundMuted = true;
                        displayText = offeringDetails;
                    } else {
                        String[] campaignProps = {"ca", "0", "oi", "0",
                                "w", AdCanvas.widthText, "h", AdCanvas.heightText, "v",
                                "189722", "cn", AdCanvas.contentName, "s",
                                currentFields[0], "ci", AdCanvas.clientId};

                        if (AdCanvas.socketSupport == 1) {
                            responseBytes = socketPost(AdCanvas.buildUrl(baseUrl + AdCanvas.offeringPage, campaignProps, false), "");
                        } else {
                            responseBytes = httpRequest(AdCanvas.buildUrl(serverUrl + AdCanvas.offeringPage,
                                    campaignProps, false), "");
                        }
                        AdCanvas.retryPending = false;
                        displayText = "";
                        if (responseBytes != null)
                            displayText = new String(responseBytes,
                                    "UTF-8");

                        // Sound stays muted unless currentFields[6] is "0" and pollCount is
                        // positive. A pollCount of exactly 1 also flips autoAdvance and persists
                        // the change.
                        if (!currentFields[6].equals("0") || AdCanvas.pollCount <= 0) {
                            AdCanvas.soundMuted = true;
                        } else {
                            AdCanvas.soundMuted = false;
                            if (AdCanvas.pollCount == 1) {
                                AdCanvas.autoAdvance = !AdCanvas.autoAdvance;
                                saveStatus();
                            }
                        }
                    }
                    // Local state 0 makes parseOffers below read the image names as well.
                    displayState = 0;
                    // From here on, a failure shows errorMessage rather than disclaimerError.
                    AdCanvas.formBuilt = false;
                    break;

                // retryPending is set unconditionally, so the state-3 paths that test it queue
                // their reports offline. Record 5 is parsed again to restore currentFields.
                case 3:
                    AdCanvas.retryPending = true;
                    AdCanvas.previousScreen = Display
                            .getDisplay(AdCanvas.midlet).getCurrent();

                    responseBody = readRecord(5);
                    hasOffer = parseFields(responseBody);

                    // When a connection is allowed, the first offering (record 7) is shown.
                    // Otherwise, because retryPending is now true, the next test reduces to
                    // !cancelled || !lastOfferingShown. The last offering (record 9) is shown, but
                    // a cancelled cycle shows it only once; after that the text is empty and no
                    // offering appears.
                    if (AdCanvas.connectionAllowed) {
                        displayText = readRecord(7);
                        displayState = 1;
                    } else if (!AdCanvas.cancelled
                            || AdCanvas.cancelled && !lastOfferingShown
                            || AdCanvas.retryPending && !lastOfferingShown) {
                        displayText = readRecord(9);
                        displayState = 3;
                        lastOfferingShown = true;
                    } else if ((AdCanvas.cancelled || AdCanvas.retryPending) && lastOfferingShown) {
                        displayText = "";
                        displayState = 3;
                    }
                    break;

                case 4:
                    AdCanvas.retryPending = true;
                    AdCanvas.previousScreen = Display.getDisplay(AdCanvas.midlet).getCurrent();

                    // State 4 always replays the stored game-over offering (record 8).
                    displayText = readRecord(8);
                    displayState = 2;
                    break;

            }

            boolean parsed;
            // Only local state 0, a fresh start offering, carries image names after its header.
            if (displayState == 0) {
                parsed = parseOffers(displayText, true, false);
            } else {
                parsed = parseOffers(displayText, false, false);
            }

            if (parsed) {
                // In a live state-1 cycle, the offering text is stored as record 6 when the run is
                // fresh, no stored offering existed, or a new fetch enabled sound.
                if ((AdCanvas.displayState == 1) && (!AdCanvas.cancelled && !AdCanvas.retryPending)) {
                    if (AdCanvas.keepRunning || !AdCanvas.finished || !AdCanvas.soundMuted) {
                        saveRecord(AdCanvas.autoAdvance, displayText, 6);
                    }
                }

                campaignId = nextFields[0];

                if ((AdCanvas.displayState == 1) && (!AdCanvas.cancelled && !AdCanvas.retryPending)) {
                    // The AdLoader thread starts only for live state-1 cycles; run() calls
                    // AdLoader.reset afterwards.
                    worker = new AdLoader();
                    new Thread(worker).start();
                    workerStarted = true;
                }

                // In state 1 the offering message (nextFields[4]) is shown for up to 2.5 s, but
                // only when the cycle is offline. When this first test fails, a state-1 cycle that
                // is fresh or had no stored offering shows the warning form instead.
                if ((AdCanvas.displayState == 1) && (!nextFields[4].equals(""))
                        && ((AdCanvas.keepRunning) || (AdCanvas.cancelled) || (AdCanvas.retryPending))) {
                    if ((AdCanvas.cancelled) || (AdCanvas.retryPending)) {
                        AdCanvas.showMessageForm(AdCanvas.messageTitle, nextFields[4]);

                        AdCanvas.showCurrentForm();

                        AdCanvas.waitOn(AdCanvas.signalLock, 2500);
                        AdCanvas.requestStop();
                    }
                } else if ((AdCanvas.displayState == 1) && (AdCanvas.keepRunning || !AdCanvas.finished)) {
                    AdCanvas.showWarningForm();

                    AdCanvas.showCurrentForm();

                    AdCanvas.waitOn(AdCanvas.signalLock, 2500);
                }
                AdCanvas.getInstance().clearFields();

                if (AdCanvas.displayState == 1) {
                    if (AdCanvas.keepRunning || !AdCanvas.finished || !AdCanvas.soundMuted) {
                        // Each name in imageNames is fetched from mediaPage in order. All images
                        // are then saved as one separated record in cur_ or next_IAloadImages.
                        Vector images = new Vector();

                        // Download images to be loaded
                        for (int i = 0; i < imageNames.length; i++) {
                            String[] imageProps;
                            imageProps = new String[]{"cn", AdCanvas.contentName,
                                    "ca", nextFields[0], "in", imageNames[i],
                                    "w", AdCanvas.widthText, "h", AdCanvas.heightText};

                            if (AdCanvas.socketSupport == 1) {
                                responseBytes = socketPost(AdCanvas.buildUrl(baseUrl + AdCanvas.mediaPage, imageProps, false),
                                        "");
                            } else {
                                responseBytes = httpRequest(AdCanvas.buildUrl(serverUrl + AdCanvas.mediaPage,
                                        imageProps, false), "");
                            }
                            images.insertElementAt(responseBytes, i);
                        }

                        if (imageNames.length != 0) {
                            saveImages(images, AdCanvas.autoAdvance);
                        }
                    }
                }

                // Online cycles wait, with no timeout, for the intro to finish before showing
                // offers.
                if (!AdCanvas.introDone && !AdCanvas.cancelled && !AdCanvas.retryPending) {
                    AdCanvas.waitOn(AdCanvas.signalLock, -1);
                }

                if (AdCanvas.displayState == 1 || AdCanvas.displayState == 3 || AdCanvas.displayState == 4) {
                    int offerCount;
                    offerCount = Integer.parseInt(nextFields[6]);

                    // Codes restart for every offering with 30 empty slots. In state 4, slot 0 is
                    // "1" and slot 1 is "5" before any offer is handled, so reportIndex starts at
                    // 1.
                    if (offerCount > 0) {
                        reportCodes = new String[30];
                        for (int clearIndex = 0; clearIndex < reportCodes.length; clearIndex++) {
                            reportCodes[clearIndex] = "";
                        }
                        reportIndex = 0;
                        if (AdCanvas.displayState == 4) {
                            reportCodes[0] = String.valueOf(reportIndex + 1);
                            reportIndex++;
                            reportCodes[reportIndex] = String.valueOf(5);
                        }
                    }

                    String[] reportProps;
                    // reportArraySize is the next code slot. It starts at 1, or at 2 in state 4 to
                    // keep the preset "5", and grows after each offer. Example, state 4 with one
                    // type-2 offer: reportIndex becomes 2, the slots read "2", "5", "2", the size
                    // ends at 3, and the codes sent are "2-5-2".
                    int reportArraySize = 1;
                    for (int activeIndex = 0; activeIndex < offerCount; activeIndex++) {
                        //to set the reportingCodes array start position
                        if (activeIndex == 0 && AdCanvas.displayState == 4) {
                            reportArraySize += 1;
                        }

                        // Element 0 of the wrapped entry is the type. For types 1 and 2, element 2
                        // is the image id and element 3 the audio id, where "-1" means none. Types
                        // other than 1, 2 and 4, such as 7, have no case and are skipped.
                        Vector currentSubsequentOfferVectors = (Vector) offerVectors[activeIndex].elementAt(0);
                        String offerCategory = (String) currentSubsequentOfferVectors.elementAt(0);
                        switch (Integer.valueOf(offerCategory).intValue()) {
                            // Type 1 with an image: a live state-1 cycle that is fresh or had no
                            // stored offering downloads the logo and the audio. Every other case
                            // replays them from the stored media record for the state.
                            case 1: {
                                AdCanvas.hasOffer = true;
                                if (!currentSubsequentOfferVectors.elementAt(2).equals("-1")) {
                                    if (AdCanvas.displayState == 1 && (AdCanvas.keepRunning || !AdCanvas.finished)) {
                                        // resultCode marks progress: 2 while the logo loads, 3
                                        // when audio is requested, and 0 once the logo is present
                                        // and the requested audio, if any, has arrived.
                                        AdCanvas.resultCode = 2;

                                        reportProps = new String[]{"cn", AdCanvas.contentName,
                                                "ca", nextFields[0], "ii",
                                                (String) currentSubsequentOfferVectors.elementAt(2),
                                                "w", AdCanvas.widthText, "h", AdCanvas.heightText};

                                        if (AdCanvas.socketSupport == 1) {
                                            responseBytes = socketPost(AdCanvas.buildUrl(baseUrl + AdCanvas.mediaPage, reportProps, false),
                                                    "");
                                        } else {
                                            responseBytes = httpRequest(AdCanvas.buildUrl(serverUrl + AdCanvas.mediaPage,
                                                    reportProps, false), "");
                                        }
                                        AdCanvas.logoBytes = responseBytes;
                                        if (responseBytes != null) {
                                            AdCanvas.getInstance().logoImage = AdCanvas.decodeLogo(
                                                    AdCanvas.logoBytes);
                                        }
                                        if (!currentSubsequentOfferVectors.elementAt(3).equals("-1")) {
                                            AdCanvas.resultCode = 3;
                                            reportProps = new String[]{"cn",
                                                    AdCanvas.contentName, "ca",
                                                    nextFields[0], "ai",
                                                    (String) currentSubsequentOfferVectors.elementAt(3),
                                                    "w", AdCanvas.widthText, "h",
                                                    AdCanvas.heightText};

                                            if (AdCanvas.socketSupport == 1) {
                                                responseBytes = socketPost(AdCanvas.buildUrl(baseUrl + AdCanvas.mediaPage,
                                                        reportProps, false), "");
                                            } else {
                                                responseBytes = httpRequest(AdCanvas.buildUrl(serverUrl + AdCanvas.mediaPage,
                                                        reportProps, false), "");
                                            }

                                            AdCanvas.audioData = responseBytes;
                                            AdCanvas.getInstance().playAudio(AdCanvas.audioData);

                                        }
                                        AdCanvas.logoShown = true;
                                        AdCanvas.requestStop();
                                        AdCanvas.getInstance().cancelTimer();
                                        AdCanvas.showMessageForm(AdCanvas.messageTitle, nextFields[4]);
                                        AdCanvas.showCurrentForm();
                                        AdCanvas.waitOn(AdCanvas.signalLock, 2500);

                                        if (AdCanvas.getInstance().logoImage != null) {
                                            AdCanvas.activeScreen = AdCanvas.getInstance();

                                            //Store the image and audio pair of the campaign
                                            if (!(AdCanvas.logoBytes == null) || !(AdCanvas.audioData == null)) {
                                                mediaBuffers = new Vector();

                                                if (!(AdCanvas.logoBytes == null)) {
                                                    mediaBuffers.addElement(AdCanvas.logoBytes);
                                                }
                                                if (!(AdCanvas.audioData == null)) {
                                                    mediaBuffers.addElement(AdCanvas.audioData);
                                                }

                                                if (!(AdCanvas.logoBytes == null)) {
                                                    if ((!(currentSubsequentOfferVectors.elementAt(3).equals("-1"))
                                                            && !(AdCanvas.audioData == null))
                                                            || ((currentSubsequentOfferVectors.elementAt(3).equals("-1")))) {
                                                        AdCanvas.resultCode = 0;
                                                    }
                                                }
                                                // The first offer deletes the start-offering media
                                                // store so its records start afresh; each later
                                                // offer appends one record.
                                                if (activeIndex == 0) {
                                                    saveMediaRecord(AdCanvas.autoAdvance, 0, true, mediaBuffers);
                                                } else {
                                                    saveMediaRecord(AdCanvas.autoAdvance, 0, false, mediaBuffers);
                                                }
                                            }
                                            if (!(currentSubsequentOfferVectors.elementAt(3).equals("-1"))) {
                                                AdCanvas.getInstance().startAudio();
                                            }
                                            AdCanvas.getInstance().startState((byte) 1);
                                        }

                                    } else {

                                        pendingMedia = new Vector();
                                        switch (AdCanvas.displayState) {
                                            // Replays use the store for the state: start offering
                                            // for 1, first or last offering for 3 depending on
                                            // connectionAllowed, game over for 4. splitMedia then
                                            // picks the record at position activeIndex.
                                            case 1:

                                                pendingMedia = splitMedia(readMediaRecords(0), activeIndex);
                                                AdCanvas.logoShown = true;

                                                AdCanvas.requestStop();
                                                AdCanvas.getInstance().cancelTimer();
                                                AdCanvas.showMessageForm(AdCanvas.messageTitle,
                                                        nextFields[4]);
                                                AdCanvas.showCurrentForm();
                                                AdCanvas.waitOn(AdCanvas.signalLock, 2500);
                                                break;

                                            case 3:
                                                AdCanvas.showTextFormFlag = false;
                                                pendingMedia = splitMedia(readMediaRecords((AdCanvas.connectionAllowed)
                                                        ? 1 : 3), activeIndex);

                                                if (!workerStarted && !AdCanvas.cancelled
                                                        && !AdCanvas.retryPending) {
                                                    worker = new AdLoader();
                                                    new Thread(worker).start();
                                                    workerStarted = true;
                                                }
                                                break;

                                            case 4:

                                                pendingMedia = splitMedia(
                                                        readMediaRecords(2), activeIndex);
                                                break;
                                        }

                                        // Element 0 of the split record is the image, and element
                                        // 1, when present, is the audio.
                                        if (pendingMedia.size() > 0) {
                                            AdCanvas.logoBytes = (byte[])
                                                    pendingMedia.elementAt(0);
                                            if (pendingMedia.size() > 1) {
                                                AdCanvas.audioData = (byte[])
                                                        pendingMedia.elementAt(1);
                                                AdCanvas.getInstance().playAudio(AdCanvas.audioData);
                                            }
                                        }

                                        // Gives the UI up to 3 s before the logo is decoded and
                                        // shown.
                                        AdCanvas.waitOn(AdCanvas.signalLock, 3000);
                                        if (!(AdCanvas.logoBytes == null)) {
                                            AdCanvas.getInstance().logoImage = AdCanvas.decodeLogo(
                                                    AdCanvas.logoBytes);
                                        }

                                        if (AdCanvas.getInstance().logoImage != null) {
                                            if (!(currentSubsequentOfferVectors.elementAt(3).equals("-1"))) {
                                                AdCanvas.getInstance().startAudio();
                                            }
                                            if (AdCanvas.resultCode != 3) {
                                                AdCanvas.resultCode = 0;
                                            }
                                            AdCanvas.activeScreen = AdCanvas.getInstance();
                                            AdCanvas.getInstance().startState((byte) 1);

                                        }
                                    }
                                    // The media buffers are cleared so the next offer does not
                                    // reuse them. The offer is then counted, and code 1 is written
                                    // into its slot.
                                    AdCanvas.logoBytes = null;
                                    AdCanvas.audioData = null;
                                    reportIndex++;
                                    reportCodes[0] = String.valueOf(reportIndex);
                                    reportCodes[reportArraySize] = String.valueOf(1);
                                }
                                // Outside state 1, the screen shown before the offer is restored
                                // at the end of the cycle.
                                if (AdCanvas.displayState != 1) {
                                    retryFlag = true;
                                }
                            }
                            break;

                            case 2:

                                // Type 2 follows the type-1 flow but keeps the image undecoded in
                                // imageBytes; resultCode becomes 4 when the audio arrives.
                                if (AdCanvas.displayState == 1 && (AdCanvas.keepRunning || !AdCanvas.finished)) {
                                    AdCanvas.resultCode = 4;

                                    reportProps = new String[]{"cn", AdCanvas.contentName,
                                            "ca", nextFields[0], "ii",
                                            (String) currentSubsequentOfferVectors.elementAt(2),
                                            "w", AdCanvas.widthText, "h", AdCanvas.heightText};

                                    if (AdCanvas.socketSupport == 1) {
                                        AdCanvas.getInstance().imageBytes = socketPost(AdCanvas.buildUrl(baseUrl + AdCanvas.mediaPage, reportProps, false),
                                                "");
                                    } else {
                                        AdCanvas.getInstance().imageBytes = httpRequest(AdCanvas.buildUrl(serverUrl + AdCanvas.mediaPage,
                                                reportProps, false), "");
                                    }

                                    mediaBuffers = new Vector();
                                    if (!(AdCanvas.getInstance().imageBytes == null)) {
                                        mediaBuffers.addElement(AdCanvas.getInstance().imageBytes);
                                    }
                                    if (!(currentSubsequentOfferVectors.elementAt(3).equals("-1"))) {
                                        AdCanvas.resultCode = 3;
                                        reportProps = new String[]{"cn",
                                                AdCanvas.contentName, "ca",
                                                nextFields[0], "ai",
                                                (String) currentSubsequentOfferVectors.elementAt(3),
                                                "w", AdCanvas.widthText, "h",
                                                AdCanvas.heightText};

                                        if (AdCanvas.socketSupport == 1) {
                                            responseBytes = socketPost(AdCanvas.buildUrl(baseUrl + AdCanvas.mediaPage,
                                                    reportProps, false), "");
                                        } else {
                                            responseBytes = httpRequest(AdCanvas.buildUrl(serverUrl + AdCanvas.mediaPage,
                                                    reportProps, false), "");
                                        }

                                        AdCanvas.audioData = responseBytes;
                                        AdCanvas.getInstance().playAudio(AdCanvas.audioData);

                                        if (!(AdCanvas.audioData == null)) {
                                            mediaBuffers.addElement(AdCanvas.audioData);
                                            AdCanvas.resultCode = 4;
                                        }
                                    }

                                    if (activeIndex == 0) {
                                        saveMediaRecord(AdCanvas.autoAdvance, 0, true, mediaBuffers);
                                    } else {
                                        saveMediaRecord(AdCanvas.autoAdvance, 0, false, mediaBuffers);
                                    }

                                } else {
                                    pendingMedia = new Vector();
                                    switch (AdCanvas.displayState) {
                                        case 1:
                                            // Waits up to 2.5 s before replaying the stored image
                                            // in state 1.
                                            AdCanvas.waitOn(AdCanvas.signalLock, 2500);
                                            pendingMedia = splitMedia(readMediaRecords(0), activeIndex);

                                            break;

                                        case 3:
                                            // In state 3 a replayed type-2 offer clears
                                            // AdCanvas.hasOffer, so no codes are reported for it.
                                            // Instead the banner count grows, saveReportValues
                                            // stores the time, and a later processOffers reports
                                            // the count.
                                            AdCanvas.hasOffer = false;
                                            AdCanvas.showTextFormFlag = false;
                                            pendingMedia = splitMedia(readMediaRecords((AdCanvas.connectionAllowed)
                                                    ? 1 : 3), activeIndex);
                                            if (!workerStarted) {
                                                if (!AdCanvas.cancelled && !AdCanvas.retryPending) {
                                                    worker = new AdLoader();
                                                    new Thread(worker).start();
                                                    workerStarted = true;
                                                }
                                            }

                                            saveReportValues();
                                            bannerUpdateCount++;
                                            saveUpdateCount(2);
                                            break;

                                        case 4:
                                            pendingMedia = splitMedia(readMediaRecords(2), activeIndex);
                                            break;

                                    }
                                    if (pendingMedia.size() > 0) {
                                        AdCanvas.getInstance().imageBytes = (byte[]) pendingMedia.elementAt(0);

                                        if (pendingMedia.size() > 1) {
                                            AdCanvas.audioData = (byte[]) pendingMedia.elementAt(1);
                                            AdCanvas.getInstance().playAudio(AdCanvas.audioData);
                                        }
                                    }
                                }

                                AdCanvas.logoShown = true;

                                if (AdCanvas.getInstance().imageBytes != null) {
                                    if ((!currentSubsequentOfferVectors.elementAt(3).equals("-1"))) {
                                        AdCanvas.getInstance().startAudio();
                                    }

                                    AdCanvas.getInstance().startState((byte) 2);
                                    if (AdCanvas.resultCode != 3) {
                                        AdCanvas.resultCode = 0;
                                    }
                                }
                                // Holds the image on screen for up to 5 s before the offer is
                                // counted with code 2.
                                AdCanvas.waitOn(AdCanvas.signalLock, 5000);
                                reportIndex++;
                                reportCodes[0] = String.valueOf(reportIndex);
                                reportCodes[reportArraySize] = String.valueOf(2);

                                if (AdCanvas.displayState != 1) {
                                    retryFlag = true;
                                }
                                break;
                            // Type 4 shows a choice menu. Its codes are 4 and the 1-based index of
                            // the chosen option, plus any number read for actions 1 and 7.
                            case 4: {
                                AdCanvas.formsAllowed = true;
                                AdCanvas.hasOffer = true;
                                if (AdCanvas.displayState == 3) {
                                    if (!workerStarted) {
                                        if (!AdCanvas.cancelled && !AdCanvas.retryPending) {
                                            worker = new AdLoader();
                                            new Thread(worker).start();
                                            workerStarted = true;
                                        }
                                    }
                                }
                                // Each option is "<action digit><text>[link]"
                                String[] menuLabels = new String[menuOptions.length];
                                String[] menuActions = new String[menuOptions.length];
                                int actionSplitPosition;

                                // Splitting happens at the first "http": "2Callhttp123" gives
                                // menuActions "Call" and menuLabels "http123". Without "http", the
                                // whole text after the digit becomes the action text and the label
                                // is empty. The menuActions texts are the ones passed to the form.
                                for (int optionIndex = 0; optionIndex < menuOptions.length; optionIndex++) {
                                    actionSplitPosition = menuOptions[optionIndex].indexOf("http");

                                    if (actionSplitPosition == -1) {
                                        menuActions[optionIndex] = menuOptions[optionIndex].substring(1);
                                        menuLabels[optionIndex] = "";
                                    } else {
                                        menuActions[optionIndex] = menuOptions[optionIndex].substring(1,
                                                actionSplitPosition);
                                        menuLabels[optionIndex] = new String(
                                                menuOptions[optionIndex].substring(actionSplitPosition));
                                    }
                                }

                                AdCanvas.getInstance().showChoiceForm(
                                        (String) currentSubsequentOfferVectors.elementAt(2),
                                        (String) currentSubsequentOfferVectors.elementAt(3),
                                        menuActions);
                                AdCanvas.showCurrentForm();
                                AdCanvas.waitOn(AdCanvas.signalLock, -1);

                                byte menuSelection;
                                String url;
                                // The first character of the chosen option is its action digit; a
                                // non-digit throws into the outer catch.
                                menuSelection = Byte.parseByte(menuOptions[AdCanvas.choiceGroup.getSelectedIndex()].substring(
                                        0, 1));

                                reportIndex++;
                                reportCodes[0] = String.valueOf(reportIndex);
                                reportCodes[reportArraySize] = String.valueOf(4);
                                reportArraySize++;
                                reportCodes[reportArraySize] = String.valueOf(AdCanvas.choiceGroup.getSelectedIndex() + 1);
                                // Actions 1 and 7 ask for a number and add it as a code. Actions 6
                                // and 2 finish the offering at once: the codes are reported, the
                                // form is left, and a link or call is opened.
                                if (menuSelection != 6
                                        && menuSelection != 2) {
                                    if (menuSelection == 1) {
                                        reportArraySize = readTextChoice(reportArraySize);
                                    } else if (menuSelection == 7) {
                                        reportArraySize = readNumberChoice(reportArraySize);
                                    }
                                } else {
                                    AdCanvas.paused = true;
                                    StringBuffer codeBuffer;
                                    codeBuffer = new StringBuffer();
                                    codeBuffer.append(String.valueOf(reportCodes[0]));
                                    // Unlike the final report, this join includes the slot at
                                    // reportArraySize, which holds the selected option index.
                                    // Example: state 1, one offer, third option chosen gives
                                    // "1-4-3".
                                    for (int saveIndex = 1; saveIndex <= reportArraySize; saveIndex++) {
                                        codeBuffer.append('-').append(String.valueOf(reportCodes[saveIndex]));
                                    }

                                    // State 3 clears connectionAllowed so the next state-3 pass
                                    // shows the last offering. State 4 sets it and resets
                                    // lastOfferingShown, so the first offering is shown again.
                                    if (AdCanvas.displayState == 3) {
                                        AdCanvas.connectionAllowed = false;
                                    }

                                    if (AdCanvas.displayState == 4) {
                                        AdCanvas.connectionAllowed = true;
                                        lastOfferingShown = false;
                                    }

                                    // The warning form stays for up to 1 s before the report is
                                    // sent.
                                    AdCanvas.showWarningForm();

                                    AdCanvas.showCurrentForm();
                                    AdCanvas.waitOn(AdCanvas.signalLock, 1000);

                                    String paramsUrl;
                                    // A local value that shadows the static field. paramsUrl and
                                    // the report parameters both use it, so both carry the same
                                    // time.
                                    String reportTimestamp = String.valueOf(System.currentTimeMillis());
                                    // A '/'-separated form of the report parameters, used only to
                                    // build the link opened for action 6.
                                    paramsUrl = "cn=" + AdCanvas.contentName + "/"
                                            + "ca" + "=" + nextFields[0] + "/"
                                            + "oi" + "=" + nextFields[1] + "/"
                                            + "v" + "=" + "189722" + "/"
                                            + "w" + "=" + AdCanvas.widthText + "/"
                                            + "h" + "=" + AdCanvas.heightText + "/"
                                            + "d" + "=" + reportTimestamp
                                            + "/" + "ci" + "=" + AdCanvas.clientId;

                                    if (!AdCanvas.cancelled) {
                                        paramsUrl = paramsUrl + "/s=" + currentFields[0];
                                    }

                                    if ((AdCanvas.displayState == 4)
                                            && !(AdCanvas.pendingPayload == null)
                                            && !AdCanvas.pendingPayload.equals("")) {
                                        paramsUrl = paramsUrl + "/ni=" + AdCanvas.pendingPayload;
                                    }

                                    String[] callEndReportProps;
                                    callEndReportProps = buildReportParams(reportTimestamp);

                                    // Offline cycles queue the report. pending is true with
                                    // retryPending and false when only cancelled, in which case
                                    // saveOfflineReport drops the "s=" part.
                                    if (AdCanvas.cancelled || AdCanvas.retryPending) {
                                        if (AdCanvas.retryPending) {
                                            saveOfflineReport(AdCanvas.buildUrl("", callEndReportProps, true), new String(codeBuffer), false, true);
                                        } else if (AdCanvas.cancelled) {
                                            saveOfflineReport(AdCanvas.buildUrl("", callEndReportProps, true), new String(codeBuffer), false, false);
                                        }
                                    } else {

                                        if (AdCanvas.socketSupport == 1) {
                                            socketPost(AdCanvas.buildUrl(baseUrl + AdCanvas.updateStatusPage, callEndReportProps, true),
                                                    new String(codeBuffer));
                                        } else {
                                            httpRequest(AdCanvas.buildUrl(serverUrl + AdCanvas.updateStatusPage,
                                                    callEndReportProps, true), new String(codeBuffer));
                                        }
                                    }
                                    reportCodes = null;

                                    try {
                                        // returnToPrevious runs before the link or the call is
                                        // opened.
                                        AdCanvas.getInstance().returnToPrevious();
                                        boolean temp = true;

                                        if ((!AdCanvas.introDone) && (!AdCanvas.cancelled) && (!AdCanvas.retryPending)) {
                                            AdCanvas.waitOn(AdCanvas.signalLock, -1);
                                        }
                                        // Navigating to user link
                                        if (menuSelection == 6) {
                                            // Action 6 opens the status page on host through
                                            // platformRequest, with the parameters and the "ed="
                                            // codes as path segments.
                                            String finalUrl = "http://" + host
                                                    + baseUrl + AdCanvas.updateStatusPage
                                                    + "/" + paramsUrl + "/" + "ed" + "="
                                                    + codeBuffer;
                                            temp = AdCanvas.midlet.platformRequest(finalUrl);
                                        }

                                        if (menuSelection == 2) {
                                            // Action 2 calls the number after the first four
                                            // characters of the option's link part, so "http123"
                                            // dials "tel:123".
                                            url = new String(menuLabels[AdCanvas.choiceGroup.getSelectedIndex()].substring(4));
                                            temp = AdCanvas.midlet.platformRequest("tel:" + url);
                                        }

                                        // platformRequest returns true when the application must
                                        // exit before the request can be handled, so the cycle
                                        // exits through handleExit in that case; otherwise it
                                        // returns 0.
                                        if (temp == true) {
                                            AdCanvas.getInstance().handleExit();
                                            return AdCanvas.resultCode;
                                        } else {
                                            return 0;
                                        }
                                    } catch (Exception e) {
                                    }
                                }

                                // Action 8 turns off further forms for this run.
                                if (menuSelection == 8) {
                                    AdCanvas.formsAllowed = false;
                                }

                                if (AdCanvas.paused) {
                                    AdCanvas.paused = false;
                                }
                                // A type-4 offer in state 1 leaves retryFlag unchanged; in other
                                // states the previous screen is restored at the end of the cycle.
                                if ((menuSelection == 6 && menuSelection == 2) || AdCanvas.displayState == 1) {
                                    break;
                                }
                                retryFlag = true;
                                break;
                            }
                        }
                        // Moves to the slot after the last code of this offer.
                        reportArraySize++;
                    }
                    if (AdCanvas.displayState == 3) {
                        if (AdCanvas.showTextFormFlag && AdCanvas.formsAllowed) {
                            AdCanvas.connectionAllowed = false;
                        }
                    }
                    // After state 4, the first offering is allowed again, and a cycle that is not
                    // offline shows the warning form for up to 2.5 s.
                    if (AdCanvas.displayState == 4) {
                        AdCanvas.connectionAllowed = true;
                        lastOfferingShown = false;

                        if (!(AdCanvas.cancelled || AdCanvas.retryPending)) {
                            AdCanvas.showWarningForm();

                            AdCanvas.showCurrentForm();
                            AdCanvas.waitOn(AdCanvas.signalLock, 2500);
                        }
                    }

                    // Codes are sent only when at least one slot was filled, i.e. reportArraySize
                    // is above 1. The join stops before reportArraySize, the next empty slot, and
                    // trailing '|' characters are removed.
                    StringBuffer callEndCodesBuffer;
                    callEndCodesBuffer = new StringBuffer();
                    // Send the collected event codes
                    if ((reportArraySize - 1) > 0) {

                        callEndCodesBuffer.append(String.valueOf(reportCodes[0]));
                        for (int saveIndex = 1; saveIndex < reportArraySize;
                             saveIndex++) {
                            callEndCodesBuffer.append('-').append(String.valueOf(reportCodes[saveIndex]));
                        }
                        String callEndCodes = new String(callEndCodesBuffer);
                        while (callEndCodes.substring(callEndCodes.length() - 1).equals("|")) {
                            callEndCodes = callEndCodes.substring(0, callEndCodes.length() - 1);
                        }

                        String[] callEndReportProps = buildReportParams(String.valueOf(System.currentTimeMillis()));
                        // Reports are made only when an offer of type 1 or 4 set
                        // AdCanvas.hasOffer.
                        if (AdCanvas.hasOffer) {
                            //To store the offline report if the http connection failed
                            if (AdCanvas.cancelled) {
                                saveOfflineReport(AdCanvas.buildUrl("", callEndReportProps, true), callEndCodes, false, false);
                            } else if (AdCanvas.retryPending) {
                                saveOfflineReport(AdCanvas.buildUrl("", callEndReportProps, true), callEndCodes, false, true);
                            } else {
                                // A failed live report is queued as pending so that a later cycle
                                // resends it.
                                try {

                                    if (AdCanvas.socketSupport == 1) {
                                        socketPost(AdCanvas.buildUrl(baseUrl + AdCanvas.updateStatusPage, callEndReportProps, true),
                                                callEndCodes);
                                    } else {
                                        httpRequest(AdCanvas.buildUrl(serverUrl + AdCanvas.updateStatusPage,
                                                callEndReportProps, true), callEndCodes);
                                    }

                                } catch (Exception e) {
                                    saveOfflineReport(AdCanvas.buildUrl("", callEndReportProps, true), callEndCodes, false, true);
                                }
                            }

                            // When a number was just read while offline, the queue is posted at
                            // once. The pending counts are queued without a "d=" part, then the
                            // whole queue goes to offlineReportPage, and a reply containing
                            // "offlineReportOK" clears it. Any failure shows the spare text for up
                            // to 2.5 s.
                            if ((AdCanvas.cancelled || AdCanvas.retryPending) && finished) {
                                String offlineReport;
                                offlineReport = loadStartReport();

                                if (!loadOfflineReport(offlineReport).equals("")) {
                                    try {
                                        needNewConnection = true;
                                        loadReportValues();

                                        loadUpdateCount(2);
                                        loadUpdateCount(1);
                                        String reportParams = "";
                                        if (pendingBannerCount > 0) {
                                            saveOfflineReport(reportParams + "/" + "s" + "=" + currentFields[0]
                                                    + "/" + "oi" + "=1/" + "n" + "="
                                                    + pendingBannerCount,
                                                    "1-2", false, !offlineFlag);
                                        }
                                        if (pendingEmptyCount > 0) {
                                            saveOfflineReport(reportParams + "/" + "s" + "=" + currentFields[0]
                                                    + "/" + "oi" + "=1/" + "n" + "="
                                                    + pendingEmptyCount,
                                                    "", false, !offlineFlag);
                                        }
                                        reportPayload = loadOfflineReport(offlineReport);
                                        String[] offlineReportProps = {"d",
                                                Long.toString(System.currentTimeMillis())
                                        };

                                        if (AdCanvas.socketSupport == 1) {
                                            responseBytes = socketPost(AdCanvas.buildUrl(baseUrl + AdCanvas.offlineReportPage, offlineReportProps, false),
                                                    reportPayload);
                                        } else {
                                            responseBytes = httpRequest(AdCanvas.buildUrl(serverUrl + AdCanvas.offlineReportPage,
                                                    offlineReportProps, false), reportPayload);
                                        }

                                        if (responseBytes != null && new String(responseBytes).indexOf("offlineReportOK") != -1) {
                                            clearReportStores();
                                        }
                                    } catch (Exception exception) {
                                        AdCanvas.showTextForm(AdCanvas.spareTitle, AdCanvas.spareText);

                                        AdCanvas.showCurrentForm();
                                        AdCanvas.waitOn(AdCanvas.signalLock, 2500);
                                    }
                                }
                            }
                            // Drops the buffer; the next offering allocates a new one.
                            reportCodes = null;
                        }
                    }

                } else if (AdCanvas.displayState == 3) {
                    String[] emptyAdvrtIdReportProps;

                    String emptyCampaignReportTimestamp = String.valueOf(System.currentTimeMillis());
                    emptyAdvrtIdReportProps = buildReportParams(emptyCampaignReportTimestamp);

                    if (!AdCanvas.cancelled && !AdCanvas.retryPending) {
                        try {
                            if (AdCanvas.socketSupport == 1) {
                                socketPost(AdCanvas.buildUrl(baseUrl + AdCanvas.updateStatusPage, emptyAdvrtIdReportProps, true),
                                        "");
                            } else {
                                httpRequest(AdCanvas.buildUrl(serverUrl + AdCanvas.updateStatusPage, emptyAdvrtIdReportProps, true),
                                        "");
                            }
                        } catch (Exception e) {
                            saveOfflineReport(AdCanvas.buildUrl("", emptyAdvrtIdReportProps, true), "", false, true);
                        }
                    }
                    saveReportValues();
                    emptyUpdateCount++;
                    saveUpdateCount(1);
                } else {
                    String[] startOfferEndOfferProps;

                    String startOfferEndTimestamp = String.valueOf(System.currentTimeMillis());
                    startOfferEndOfferProps = buildReportParams(startOfferEndTimestamp);

                    if (!AdCanvas.cancelled && !AdCanvas.retryPending) {
                        try {

                            if (AdCanvas.socketSupport == 1) {
                                socketPost(AdCanvas.buildUrl(baseUrl + AdCanvas.updateStatusPage, startOfferEndOfferProps, true),
                                        "1-5");
                            } else {
                                httpRequest(AdCanvas.buildUrl(serverUrl + AdCanvas.updateStatusPage, startOfferEndOfferProps, true),
                                        "1-5");
                            }

                        } catch (Exception e) {
                            saveOfflineReport(AdCanvas.buildUrl("", startOfferEndOfferProps, true), "1-5", false, true);
                        }
                    } else if (AdCanvas.cancelled) {
                        saveOfflineReport(AdCanvas.buildUrl("", startOfferEndOfferProps, true), "1-5", false, false);
                    } else {
                        saveOfflineReport(AdCanvas.buildUrl("", startOfferEndOfferProps, true), "1-5", false, true);
                    }
                }
            } else if (AdCanvas.displayState == 3) {
                // No offering could be parsed in state 3. Because retryPending was set at the
                // start of state 3, the live report is skipped. The empty count grows and a fresh
                // timestamp is stored, for a later processOffers to report.
                String[] emptyAdvrtIdReportProps;

                String emptyCampaignReportTimestamp = String.valueOf(System.currentTimeMillis());
                emptyAdvrtIdReportProps = buildReportParams(emptyCampaignReportTimestamp);

                if (!AdCanvas.cancelled && !AdCanvas.retryPending) {
                    try {

                        if (AdCanvas.socketSupport == 1) {
                            socketPost(AdCanvas.buildUrl(baseUrl + AdCanvas.updateStatusPage, emptyAdvrtIdReportProps, true),
                                    "");
                        } else {
                            httpRequest(AdCanvas.buildUrl(serverUrl + AdCanvas.updateStatusPage, emptyAdvrtIdReportProps, true),
                                    "");
                        }

                    } catch (Exception e) {
                        saveOfflineReport(AdCanvas.buildUrl("", emptyAdvrtIdReportProps, true), "", false, true);
                    }
                }

                saveReportValues();

                emptyUpdateCount++;
                saveUpdateCount(1);
            } else if (AdCanvas.displayState == 4) {
                // No offering could be parsed in state 4. retryPending is set at the start of
                // state 4, so event "1-5" is queued offline, pending unless the cycle was
                // cancelled.
                String[] htmlOpenedReportProps;

                String htmlOpenedReportTimestamp = String.valueOf(System.currentTimeMillis());
                htmlOpenedReportProps = buildReportParams(htmlOpenedReportTimestamp);

                if (!AdCanvas.cancelled && !AdCanvas.retryPending) {
                    try {
                        if (AdCanvas.socketSupport == 1) {
                            socketPost(AdCanvas.buildUrl(baseUrl + AdCanvas.updateStatusPage, htmlOpenedReportProps, true),
                                    "1-5");
                        } else {
                            httpRequest(AdCanvas.buildUrl(serverUrl + AdCanvas.updateStatusPage, htmlOpenedReportProps, true),
                                    "1-5");
                        }

                    } catch (Exception e) {
                        saveOfflineReport(AdCanvas.buildUrl("", htmlOpenedReportProps, true), "1-5", false, true);
                    }
                } else if (AdCanvas.cancelled) {
                    saveOfflineReport(AdCanvas.buildUrl("", htmlOpenedReportProps, true), "1-5", false, false);
                } else {
                    saveOfflineReport(AdCanvas.buildUrl("", htmlOpenedReportProps, true), "1-5", false, true);
                }
            }

            // Online cycles wait for the intro with no timeout. Otherwise the socket and its
            // streams are closed, AdCanvas is signalled with 3, and the previous screen is
            // restored when retryFlag is set.
            if (!AdCanvas.introDone && !AdCanvas.cancelled && !AdCanvas.retryPending) {
                AdCanvas.waitOn(AdCanvas.signalLock, -1);
            } else {
                try {
                    if (socketConn != null)
                        socketConn.close();
                    if (socketReader != null)
                        socketReader.close();
                    if (socketIn != null)
                        socketIn.close();
                    if (socketOut != null)
                        socketOut.close();
                } catch (Exception exception) {

                }
                AdCanvas.getInstance().notifySignal(3);
                if (retryFlag) {
                    AdCanvas.getInstance().returnToPrevious();
                }
            }
            return AdCanvas.resultCode;
        } catch (Exception e) {
            // A failure in state 1 signals AdCanvas with 1 and shows an error for up to 4 s. A
            // failure in any other state is dropped, and the current resultCode is returned.
            if (AdCanvas.displayState == 1) {
                AdCanvas.getInstance().notifySignal(1);
                if (AdCanvas.formBuilt) {
                    AdCanvas.showErrorForm(AdCanvas.disclaimerError);
                    AdCanvas.showCurrentForm();
                    AdCanvas.requestStop();
                    AdCanvas.waitOn(AdCanvas.signalLock, 4000);
                    AdCanvas.resultCode = 1;
                    return AdCanvas.resultCode;
                } else {
                    AdCanvas.showErrorForm(AdCanvas.errorMessage);
                    AdCanvas.showCurrentForm();
                    AdCanvas.requestStop();
                    AdCanvas.waitOn(AdCanvas.signalLock, 4000);
                }
            }
        }
        return AdCanvas.resultCode;
    }

    // Asks for a phone number when the campaign requires it and appends it to the report codes
    private int readNumberChoice(int reportIndexCounter) {
        String reportEventParam = "";
        long aPhoneNumber = -1;

        // The prompt appears only when currentFields[2] is "0"; otherwise the code is "0". The
        // account form repeats until the input parses as a number with an optional leading '+',
        // unless partnerConfirmed is set. Each accepted number is stored as record 1.
        if (Integer.parseInt(currentFields[2]) == 0) {
            if (!reportEventParam.equals("")) {
                aPhoneNumber = parsePhoneNumber(reportEventParam);
            }

            while ((reportEventParam.equals("")) || (aPhoneNumber == -1)) {
                if (AdCanvas.partnerConfirmed)
                    break;
                AdCanvas.getInstance().showAccountForm(true);
                AdCanvas.showCurrentForm();
                AdCanvas.waitOn(AdCanvas.signalLock, -1);
                reportEventParam = AdCanvas.primaryField.getString();
                aPhoneNumber = parsePhoneNumber(reportEventParam);
                if (!(reportEventParam.equals("")) && !(aPhoneNumber == -1)) {
                    saveRecord(AdCanvas.autoAdvance, reportEventParam, 1);
                }
            }
        } else {
            reportEventParam = "0";
        }

        // A confirmed partner replaces the code with "0" and clears the flag. Otherwise finished
        // is set, which lets handleCycleResult post the offline queue at once.
        if (AdCanvas.partnerConfirmed) {
            reportEventParam = "0";
            AdCanvas.partnerConfirmed = false;
        } else {
            finished = true;
            AdCanvas.awaitingPrimary = false;
        }

        // The code goes into the slot after reportIndexCounter and the new index is returned: 2 in
        // writes slot 3 and returns 3.
        reportCodes[++reportIndexCounter] = reportEventParam;
        return reportIndexCounter;
    }

    // Asks for the SMS phone number when the campaign requires it and appends it to the report codes
    private int readTextChoice(int reportIndexCounter) {
        String reportEventParamValue = "";
        long aTextValueInt = -1;
        // Same flow as readNumberChoice, but guarded by secondaryConfirmed and storing the
        // accepted number as record 11 (IASMSPhone). The value is also read from primaryField, and
        // finished is not set.
        if (Integer.parseInt(currentFields[2]) == 0) {
            if (!reportEventParamValue.equals("")) {
                aTextValueInt = parsePhoneNumber(reportEventParamValue);
            }
            while ((reportEventParamValue.equals("")) || (aTextValueInt == -1)) {
                if (AdCanvas.secondaryConfirmed)
                    break;
                AdCanvas.getInstance().showAccountForm(false);
                AdCanvas.showCurrentForm();
                AdCanvas.waitOn(AdCanvas.signalLock, -1);
                reportEventParamValue = AdCanvas.primaryField.getString();
                aTextValueInt = parsePhoneNumber(reportEventParamValue);
                if (!(reportEventParamValue.equals("")) && !(aTextValueInt == -1)) {
                    saveRecord(AdCanvas.autoAdvance, reportEventParamValue, 11);
                }
            }
        } else {
            reportEventParamValue = "0";
        }
        if (AdCanvas.secondaryConfirmed) {
            reportEventParamValue = "0";
            AdCanvas.secondaryConfirmed = false;
        } else {
            AdCanvas.awaitingSecondary = false;
        }
        reportCodes[++reportIndexCounter] = reportEventParamValue;
        return reportIndexCounter;
    }

    /**
     * Coupon flow for AdCanvas state 5. retryPending is set first, so the report below is queued
     * offline: pending is false when the cycle is cancelled and true otherwise.
     */
    private byte promptCouponPhone() {
        needNewConnection = false;
        AdCanvas.retryPending = true;
        AdCanvas.previousScreen = Display.getDisplay(AdCanvas.midlet).getCurrent();

        String aCouponString = "";
        long aCouponNumber = -1;

        // The code form repeats until the input parses as a number with an optional '+'.
        // resultCode 1 from the form ends the flow at once.
        while ((aCouponString.equals("")) || (aCouponNumber == -1)) {
            AdCanvas.getInstance().showCodeForm();
            AdCanvas.showCurrentForm();
            AdCanvas.waitOn(AdCanvas.signalLock, -1);

            if (AdCanvas.resultCode == 1) {
                return AdCanvas.resultCode;
            }
            aCouponString = AdCanvas.codeField.getString();
            if (!(aCouponString.equals(""))) {
                try {
                    if (aCouponString.startsWith("+")) {
                        aCouponNumber = Long.parseLong(aCouponString.substring(1, aCouponString.length()));
                    } else {
                        aCouponNumber = Long.parseLong(aCouponString);
                    }
                } catch (Exception exception) {
                    aCouponNumber = -1;
                }
            }
        }
        if (!(aCouponString.equals(""))) {
            try {
                // The code is sent by SMS and reported as event "1-6-<code>-". Errors here are
                // ignored, so the support form still appears.
                AdCanvas.getInstance().sendSms(aCouponString);
                String event = "1-6-" + aCouponString + "-";
                String[] aReportPrams;
                aReportPrams = new String[]{"cn", AdCanvas.contentName,
                        "s", currentFields[0], "ca", nextFields[0],
                        "oi", nextFields[1], "v", "189722",
                        "w", AdCanvas.widthText, "h", AdCanvas.heightText,
                        "d", String.valueOf(System.currentTimeMillis())
                };

                if (AdCanvas.cancelled) {
                    saveOfflineReport(AdCanvas.buildUrl("", aReportPrams, true), event, false, false);
                } else if (AdCanvas.retryPending) {
                    saveOfflineReport(AdCanvas.buildUrl("", aReportPrams, true), event, false, true);
                } else if (AdCanvas.socketSupport == 1) {
                    socketPost(AdCanvas.buildUrl(baseUrl + AdCanvas.updateStatusPage, aReportPrams, true), event);
                } else {
                    httpRequest(AdCanvas.buildUrl(serverUrl + AdCanvas.updateStatusPage, aReportPrams, true), event);
                }
            } catch (Exception exception) {
            }

            AdCanvas.getInstance().showSupportForm();

            AdCanvas.showCurrentForm();

            AdCanvas.waitOn(AdCanvas.signalLock, 5000);
        }

        // handleExit runs at the end of every completed entry, and the result is 0.
        AdCanvas.getInstance().handleExit();
        AdCanvas.resultCode = 0;
        return AdCanvas.resultCode;
    }

    /**
     * Thread entry point. It dispatches on AdCanvas.displayState and signals AdCanvas with 2 after
     * states 1, 3, 4 and 5, including when a Throwable escapes. Other states return without a
     * signal.
     */
    public final void run() {
        try {
            if (AdCanvas.displayState == 1) {
                processOffers();
                if (worker != null) {
                    // The loader started during processOffers is reset once the cycle is over.
                    AdLoader.reset();
                    worker = null;
                }
                AdCanvas.getInstance().notifySignal(2);

            } else if (AdCanvas.displayState == 3 || AdCanvas.displayState == 4) {
                AdCanvas.resultCode = handleCycleResult();
                AdCanvas.getInstance().notifySignal(2);

            } else if (AdCanvas.displayState == 5) {
                promptCouponPhone();
                AdCanvas.getInstance().notifySignal(2);
            }
        } catch (Throwable exception) {
            AdCanvas.getInstance().notifySignal(2);
        }
    }

    /**
     * Load the SDK strings from record store.
     *
     * @return the stored strings, or null when none are stored
     */
    private synchronized String[] loadLanguageTexts() {
        String[] params = null;
        try {
            ByteArrayInputStream streamFromStorage;
            streamFromStorage = readRecordStream("IALanguageTexts");
            byte[] bytesReadFromStorage;
            bytesReadFromStorage = new byte[streamFromStorage.available()];
            streamFromStorage.read(bytesReadFromStorage);
            byte[] bytesSplittedFromStorage;
            String stringSplittedFromStorage;
            // Splits up to 42 texts on the seven-byte separator "$*sep*$". For example, the bytes
            // a$*sep*$b give "a" and "b", with the remaining entries null; trimLine later turns
            // those into "". Exceptions are swallowed, so a partly filled array can be returned.
            // null is returned only when no record could be read.
            params = new String[42];
            int startOfSplitPosition = 0;
            int endOfSplitPosition = 0;
            int splittedArrayCounter = 0;
            while ((splittedArrayCounter < 42) && (endOfSplitPosition < bytesReadFromStorage.length)) {
                // look for the "$*sep*$" separator
                if ((bytesReadFromStorage[endOfSplitPosition] == '$')
                        && (bytesReadFromStorage[endOfSplitPosition + 1] == '*')
                        && (bytesReadFromStorage[endOfSplitPosition + 2] == 's')
                        && (bytesReadFromStorage[endOfSplitPosition + 3] == 'e')
                        && (bytesReadFromStorage[endOfSplitPosition + 4] == 'p')
                        && (bytesReadFromStorage[endOfSplitPosition + 5] == '*')
                        && (bytesReadFromStorage[endOfSplitPosition + 6] == '$')) {
                    bytesSplittedFromStorage = new byte[endOfSplitPosition - startOfSplitPosition];

                    System.arraycopy(bytesReadFromStorage, startOfSplitPosition, bytesSplittedFromStorage, 0, endOfSplitPosition - startOfSplitPosition);
                    try {
                        stringSplittedFromStorage = new String(bytesSplittedFromStorage, "UTF-8");
                    } catch (Exception e) {
                        try {
                            stringSplittedFromStorage = new String(bytesSplittedFromStorage, "UTF8");
                        } catch (Exception ee) {
                            //Just skip character encoding...
                            stringSplittedFromStorage = new String(bytesSplittedFromStorage);
                        }
                    }
                    params[splittedArrayCounter] = stringSplittedFromStorage;
                    endOfSplitPosition += 7;
                    startOfSplitPosition = endOfSplitPosition;
                    splittedArrayCounter++;
                } else {
                    endOfSplitPosition++;
                }
            }
            // The bytes after the last separator form the final text.
            bytesSplittedFromStorage = new byte[endOfSplitPosition - startOfSplitPosition];
            System.arraycopy(bytesReadFromStorage, startOfSplitPosition, bytesSplittedFromStorage, 0, endOfSplitPosition - startOfSplitPosition);
            try {
                stringSplittedFromStorage = new String(bytesSplittedFromStorage, "UTF-8");
            } catch (Exception e) {
                stringSplittedFromStorage = new String(bytesSplittedFromStorage, "UTF8");
            }
            params[splittedArrayCounter] = stringSplittedFromStorage;
        } catch (Exception e) {
        }
        return params;
    }

    /**
     * Replaces the named store with a single record holding the stream's bytes. The old store is
     * deleted first, and a missing store is ignored. Returns 0, or 5 on failure. A null stream
     * writes nothing and returns 0.
     */
    private synchronized static byte saveRecordStore(String storeName, ByteArrayOutputStream streamToStore) {
        byte status;
        status = 0;
        if (streamToStore != null) {
            RecordStore bStore = null;
            try {
                try {
                    RecordStore.deleteRecordStore(storeName);
                } catch (Exception exception) {
                }
                bStore = RecordStore.openRecordStore(storeName, true);

                byte[] bufferToStore = streamToStore.toByteArray();
                bStore.addRecord(bufferToStore, 0, bufferToStore.length);
            } catch (Exception exception1) {
                return 5;
            } finally {
                try {
                    if (bStore != null)
                        bStore.closeRecordStore();
                } catch (Exception exception) {
                }
            }
        }
        return status;
    }

    /**
     * Returns a stream over the record enumerated last, which for stores written by
     * saveRecordStore is their single record. Returns null when the store is missing or empty.
     */
    private synchronized static ByteArrayInputStream readRecordStream(String requiredStoreName) {
        ByteArrayInputStream rs = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(requiredStoreName, false);
            RecordEnumeration re = store.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                byte[] bt = re.nextRecord();
                rs = new ByteArrayInputStream(bt);
            }
        } catch (Exception exception) {
        } finally {
            try {
                if (store != null)
                    store.closeRecordStore();
            } catch (Exception exception) {
            }
        }
        return rs;
    }

    //Stores the client id.
    private synchronized byte saveClientId(String rec) {
        // A null id is stored as "-1", the same value getClientId reports when no id is stored.
        if (rec == null) rec = "-1";
        return saveRecord(AdCanvas.autoAdvance, rec, 0);
    }

    /**
     * Returns "-1" when no id is stored, when the stored id is empty, or when reading fails;
     * processOffers treats "-1" as a first run.
     */
    private synchronized String getClientId() {
        try {
            clientIdCache = readRecord(0);
            if ((clientIdCache == null) || clientIdCache.equals("")) {
                return "-1"; //first time, not yet initialised
            } else {
                return clientIdCache;
            }
        } catch (Exception exception) {
            return "-1";
        }
    }

    /**
     * Copies the number stored by readNumberChoice (record 1) into AdCanvas.primaryInput, or ""
     * when none is stored.
     */
    public final synchronized void loadCouponPhone() {
        AdCanvas.primaryInput = readRecord(1);
    }

    /**
     * Copies the number stored by readTextChoice (record 11) into AdCanvas.secondaryInput, or ""
     * when none is stored.
     */
    public final synchronized void loadSmsPhone() {
        AdCanvas.secondaryInput = readRecord(11);
    }

    /**
     * Save the SDK strings to record store.
     *
     * @param strings
     * @return
     */
    private synchronized byte saveLanguageTexts(String[] strings) {

        // Writes the texts in the layout loadLanguageTexts reads, using two passes. The first pass
        // sums the encoded lengths to size one buffer; the second copies each text with "$*sep*$"
        // between neighbours, so "ab" and "c" give 3 + 7 = 10 bytes. Encoding tries UTF-8, then
        // "UTF8", then the platform default from getBytes(). A null entry throws and returns 5.
        byte status = 0;
        if (strings != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            int totalBytes = 0;
            byte[] bytesToAddTheStrings;
            bytesToAddTheStrings = "$*sep*$".getBytes();
            try {
                for (int i = 0; i < strings.length; i++) {
                    byte[] stringToAdd = strings[i].getBytes();
                    try {
                        stringToAdd = strings[i].getBytes("UTF-8");
                    } catch (UnsupportedEncodingException ue) {
                        try {
                            stringToAdd = strings[i].getBytes("UTF8");
                        } catch (UnsupportedEncodingException ue2) {
                        }
                    }

                    totalBytes += stringToAdd.length;

                }
                byte[] abc = new byte[totalBytes + ((strings.length - 1) * bytesToAddTheStrings.length)];
                int count = 0;
                for (int i = 0; i < strings.length; i++) {
                    byte[] stringToAdd = strings[i].getBytes();
                    try {
                        stringToAdd = strings[i].getBytes("UTF-8");
                    } catch (UnsupportedEncodingException ue) {
                        try {
                            stringToAdd = strings[i].getBytes("UTF8");
                        } catch (UnsupportedEncodingException ue2) {
                        }
                    }
                    for (int j = 0; j < stringToAdd.length; j++) {
                        abc[count] = stringToAdd[j];
                        count++;
                    }
                    if (i != (strings.length - 1)) {
                        //no separator after the last value
                        for (int j = 0; j < bytesToAddTheStrings.length; j++) {
                            abc[count] = bytesToAddTheStrings[j];
                            count++;
                        }
                    }
                }
                stream.write(abc);
                status = saveRecordStore("IALanguageTexts", stream);
            } catch (Exception exception) {
                return 5;
            }
        }
        return status;
    }

    /**
     * Joins the image byte arrays with the same separator into one record of cur_ or
     * next_IAloadImages. The prefix comes from the argument rather than AdCanvas.autoAdvance.
     * Returns 0 or 5.
     */
    public final synchronized byte saveImages(Vector vectorToStore, boolean autoAdvanceForStore) {
        byte status = 0;
        if (vectorToStore != null) {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            int vectorLengthWithTheImages = 0;
            byte[] bytesToAddTheImages;
            bytesToAddTheImages = "$*sep*$".getBytes();
            try {
                //to find the length of the combined byte arrays
                for (int i = 0; i < vectorToStore.size(); i++) {
                    vectorLengthWithTheImages += ((byte[]) vectorToStore.elementAt(i)).length;
                }

                byte[] singularByteArrayToStore = new byte[vectorLengthWithTheImages +
                        ((vectorToStore.size() - 1) * bytesToAddTheImages.length)];
                int singularByteArrayLength = 0;
                for (int i = 0; i < vectorToStore.size(); i++) {
                    byte[] imageVector = (byte[]) vectorToStore.elementAt(i);
                    for (int j = 0; j < imageVector.length; j++) {
                        singularByteArrayToStore[singularByteArrayLength] = imageVector[j];
                        singularByteArrayLength++;
                    }

                    if (i != (vectorToStore.size() - 1)) {
                        //no separator after the last value
                        for (int j = 0; j < bytesToAddTheImages.length; j++) {
                            singularByteArrayToStore[singularByteArrayLength] = bytesToAddTheImages[j];
                            singularByteArrayLength++;
                        }
                    }
                }
                bs.write(singularByteArrayToStore);

                String recordStoreName = "cur_";
                if (autoAdvanceForStore) {
                    recordStoreName = "next_";
                }
                status = saveRecordStore(recordStoreName + "IAloadImages", bs);
            } catch (Exception ex) {
                return 5;
            }
        }
        return status;
    }

    //Saves a string in the record store selected by context.
    public final synchronized byte saveRecord(boolean autoAdvanceForSaveRecord,
                                              String rec, int context) {
        // context selects the store. 0 (client id), 1 (coupon phone), 5 (campaign-start reply), 10
        // and 11 (SMS phone) use fixed names. 4, 6, 7, 8 and 9 take the "cur_" or "next_" prefix
        // from the argument. Any other context writes nothing and returns -5, and null text is
        // stored as "-1".
        byte status = -5;
        if (rec == null) rec = "-1";

        byte[] bytesToStore = rec.getBytes();
        try {
            bytesToStore = rec.getBytes("UTF-8");
        } catch (Exception exception) {
            try {
                bytesToStore = rec.getBytes("UTF8");
            } catch (Exception exception1) {
            }
        }
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        try {
            bs.write(bytesToStore);
        } catch (IOException e) {
            return 5;
        }
        String recordStoreName = "cur_";
        if (autoAdvanceForSaveRecord) {
            recordStoreName = "next_";
        }
        switch (context) {
            case 0:
                status = saveRecordStore("IAClientID", bs);
                break;
            case 1:
                status = saveRecordStore("IACouponPhone", bs);
                break;
            case 4:
                status = saveRecordStore(recordStoreName + "IANoOfConnectionCycle", bs);
                break;
            case 5:
                status = saveRecordStore("IACampaignStartDetails", bs);
                break;
            case 6:
                status = saveRecordStore(recordStoreName + "IAStartOfferingDetails", bs);
                break;
            case 7:
                status = saveRecordStore(recordStoreName + "IAFirstOfferingDetails", bs);
                break;
            case 8:
                status = saveRecordStore(recordStoreName + "IAGameOverOfferingDetails", bs);
                break;
            case 9:
                status = saveRecordStore(recordStoreName + "IALastOfferingDetails", bs);
                break;
            case 10:
                status = saveRecordStore("IALeftOfflineCampaigns", bs);
                break;
            case 11:
                status = saveRecordStore("IASMSPhone", bs);
                break;
        }
        return status;
    }

    /**
     * Reads the store selected by context, using the numbering of saveRecord, but the prefix comes
     * from AdCanvas.autoAdvance. A missing or empty store, or an unlisted context such as 10,
     * gives "".
     */
    synchronized private String readRecord(int context) {
        ByteArrayInputStream rs = null;
        String returnRecord = "";
        try {
            String recordStoreName = "cur_";
            if (AdCanvas.autoAdvance) {
                recordStoreName = "next_";
            }
            switch (context) {
                case 0:
                    rs = readRecordStream("IAClientID");
                    break;
                case 1:
                    rs = readRecordStream("IACouponPhone");
                    break;
                case 4:
                    rs = readRecordStream(recordStoreName + "IANoOfConnectionCycle");
                    break;
                case 5:
                    rs = readRecordStream("IACampaignStartDetails");
                    break;
                case 6:
                    rs = readRecordStream(recordStoreName + "IAStartOfferingDetails");
                    break;
                case 7:
                    rs = readRecordStream(recordStoreName + "IAFirstOfferingDetails");
                    break;
                case 8:
                    rs = readRecordStream(recordStoreName + "IAGameOverOfferingDetails");
                    break;
                case 9:
                    rs = readRecordStream(recordStoreName + "IALastOfferingDetails");
                    break;
                case 11:
                    rs = readRecordStream("IASMSPhone");
                    break;
            }
            byte[] b = new byte[rs.available()];

            rs.read(b);

            try {
                returnRecord = new String(b, "UTF-8");
            } catch (Exception exception) {
                try {
                    returnRecord = new String(b, "UTF8");
                } catch (Exception exception1) {
                    returnRecord = new String(b);
                }
            }
        } catch (Exception exception) {
        }
        return returnRecord;
    }

    /**
     * Load the information form strings from the default resource file to string array.
     *
     * @return
     */
    private synchronized String[] loadDefaultStrings() throws IOException {
        // Reads /Strings.txt whole and splits it on '\n' in two passes. The first pass counts
        // separators plus one, and the second fills the array, so "a\nb\n" gives "a", "b" and a
        // final "". A '\r' left by CRLF line ends is removed later by trimLine. Errors propagate
        // to the caller.
        InputStream fis = getClass().getResourceAsStream("/Strings.txt");
        byte[] bt = new byte[fis.available()];
        fis.read(bt);
        fis.close();

        String aStr = new String(bt, "UTF-8");

        int lines = 0;
        int index = 0;
        int lastindex = 0;
        while (index != -1) {
            lines++;
            index = aStr.indexOf('\n', lastindex);
            lastindex = index + 1;
        }

        String aStrArray[] = new String[lines];
        lines = 0;
        index = 0;
        lastindex = 0;
        while (index != -1) {
            index = aStr.indexOf('\n', lastindex);
            if (index == -1) {
                aStrArray[lines] = aStr.substring(lastindex);
            } else {
                aStrArray[lines] = aStr.substring(lastindex, index);
                lines++;
                lastindex = index + 1;
            }
        }
        return aStrArray;
    }

    /**
     * Reads the whole input and splits it into lines.
     *
     * @param input the reader to consume, closed afterwards
     * @return the lines, or null when input is null
     */
    private static synchronized String[] splitLines(InputStreamReader input)
            throws IOException {
        // Same two-pass '\n' split as loadDefaultStrings, applied to text read one character at a
        // time until the end of the stream. The reader is closed before splitting.
        String[] tokenArray = null;
        if (input != null) {
            StringBuffer iString = new StringBuffer();
            int data = input.read();
            while (data >= 0) {
                iString.append((char) data);
                data = input.read();
            }
            if (input != null)
                input.close();
            String stringWithDelimitersForAnalysis = iString.toString();
            int noOfReplies = 0;
            int replies = 0;
            int laststring = 0;
            // counting the number of lines...
            while (replies != -1) {
                noOfReplies++;
                replies = stringWithDelimitersForAnalysis.indexOf('\n',
                        laststring);
                laststring = replies + 1;
            }

            tokenArray = new String[noOfReplies];
            noOfReplies = 0;
            replies = 0;
            laststring = 0;
            while (replies != -1) {
                replies = stringWithDelimitersForAnalysis.indexOf('\n',
                        laststring);
                if (replies == -1) {
                    tokenArray[noOfReplies] = stringWithDelimitersForAnalysis
                            .substring(laststring);
                } else {
                    tokenArray[noOfReplies] = stringWithDelimitersForAnalysis
                            .substring(laststring, replies);
                    noOfReplies++;
                    laststring = replies + 1;
                }
            }
        }
        return tokenArray;
    }

    /**
     * Extracts the next '|' separated field from the response
     *
     * @return The next field
     */
    private static String nextField(String response, boolean offer) {
        // Returns the text between the cursor and the next '|' and moves the cursor past it. In
        // "12|34|", the first call gives "12" with segmentStart 3 and offset 5; the second gives
        // "34" with offset -1. Every field, the last one included, must end with '|'. Without one,
        // the error form is shown for up to 4 s and substring with offset -1 throws to the caller.
        String field;
        if (!offer) {
            if (response.indexOf('|', segmentStart) == -1) {
                AdCanvas.showErrorForm(AdCanvas.errorMessage);
                AdCanvas.showCurrentForm();
                AdCanvas.waitOn(AdCanvas.signalLock, 4000);
            }
            field = response.substring(segmentStart, offset);
            segmentStart = offset + 1;
            offset = indexOfSeparator(response, offer);
        } else {

            if (response.indexOf('|', AdLoader.segmentStart) == -1) {
                AdCanvas.showErrorForm(AdCanvas.errorMessage);
                AdCanvas.showCurrentForm();
                AdCanvas.waitOn(AdCanvas.signalLock, 4000);
            }

            field = response.substring(AdLoader.segmentStart, AdLoader.offset);
            AdLoader.segmentStart = AdLoader.offset + 1;
            AdLoader.offset = indexOfSeparator(response, offer);
        }
        return field;
    }

    /**
     * Returns the next '|' at or after the chosen cursor's start, or -1.
     */
    private static int indexOfSeparator(String response, boolean offer) {
        int offset;
        if (!offer) {
            offset = response.indexOf('|', segmentStart);
        } else {
            offset = response.indexOf('|', AdLoader.segmentStart);
        }
        return offset;
    }

    /**
     * Parses next offering
     *
     * @param response The raw offering data
     * @return true if an addressable offering is found
     */

    public final boolean parseOffers(String response, boolean start, boolean loader) {
        // "NoMoreOfferings" anywhere in the text, or an empty text, gives false without touching
        // any field.
        if (response.indexOf("NoMoreOfferings") != -1) {
            return false;
        }

        if (response.equals("")) {
            return false;
        }
        // Layout: eight header fields, where field 6 is the offer count and the offers follow it
        // inline before field 7. Each offer starts with its type: types 1 and 2 take three more
        // fields, type 7 four, and type 4 three plus a menu length and that many menu entries. An
        // unknown type reads nothing more and leaves its entry null. With start=true, field 7 is
        // the image-name count and the names come last. "5|9|a|b|m|x|1|2|k|img|aud|0|" gives one
        // offer ["2","k","img","aud"] and no images.
        if (!loader) {
            segmentStart = 0;
            offset = indexOfSeparator(response, false);
            int i = 0;

            while (i < 8) {
                if (i != 6) {
                    nextFields[i] = nextField(response, loader);
                } else {
                    nextFields[i] = nextField(response, loader);
                    int cnt;

                    cnt = Integer.parseInt(nextFields[i]);
                    offerVectors = new Vector[cnt];

                    for (int k = 0; k < cnt; k++) {
                        int type = Integer.parseInt(nextField(response, loader));
                        Vector v = new Vector();

                        switch (type) {
                            case 1:
                            case 2:
                                v.addElement(Integer.toString(type));
                                for (int j = 0; j < 3; j++) {
                                    v.addElement(nextField(response, loader));
                                }
                                offerVectors[k] = new Vector();
                                offerVectors[k].addElement(v);
                                break;
                            case 7:
                                v.addElement(Integer.toString(type));
                                for (int j = 0; j < 4; j++) {
                                    v.addElement(nextField(response, loader));
                                }
                                offerVectors[k] = new Vector();
                                offerVectors[k].addElement(v);
                                break;
                            case 4:
                                v.addElement(Integer.toString(type));
                                int len = 0;
                                for (int j = 0; j < 4; j++) {
                                    if (j == 3) {
                                        len = Integer.parseInt(nextField(response, loader));
                                        v.addElement(Integer.toString(len));
                                    } else {
                                        v.addElement(nextField(response, loader));
                                    }
                                }
                                offerVectors[k] = new Vector();
                                offerVectors[k].addElement(v);
                                if (len > 0) {
                                    menuOptions = new String[len];
                                    for (int l = 0; l < len; l++) {
                                        menuOptions[l] = nextField(response, loader);
                                    }
                                }
                                break;
                        }
                    }
                }
                i++;
            }

            if (start) {
                int cnt = Integer.parseInt(nextFields[7]);
                imageNames = new String[cnt];
                for (int k = 0; k < cnt; k++) {
                    imageNames[k] = nextField(response, loader);
                }
            }
            return true;
        } else {
            // The loader variant fills the AdLoader fields using the same layout, except that it
            // has no case for type 7.
            AdLoader.segmentStart = 0;
            AdLoader.offset = indexOfSeparator(response, loader);
            AdLoader.requestArgs = new String[8];
            int i = 0;

            while (i < 8) {
                if (i != 6) {
                    AdLoader.requestArgs[i] = nextField(response, loader);
                } else {
                    AdLoader.requestArgs[i] = nextField(response, loader);
                    int cnt = Integer.parseInt(AdLoader.requestArgs[i]);

                    AdLoader.pageEntries = new Vector[cnt];

                    for (int k = 0; k < cnt; k++) {
                        int type = Integer.parseInt(nextField(response, loader));
                        Vector v = new Vector();

                        switch (type) {
                            case 1:
                            case 2:
                                v.addElement(Integer.toString(type));
                                for (int j = 0; j < 3; j++) {
                                    v.addElement(nextField(response, loader));
                                }
                                AdLoader.pageEntries[k] = new Vector();
                                AdLoader.pageEntries[k].addElement(v);
                                break;

                            case 4:
                                v.addElement(Integer.toString(type));
                                int len = 0;
                                for (int j = 0; j < 4; j++) {
                                    if (j == 3) {
                                        len = Integer.parseInt(nextField(response, loader));
                                        v.addElement(Integer.toString(len));
                                    } else {
                                        v.addElement(nextField(response, loader));
                                    }
                                }
                                AdLoader.pageEntries[k] = new Vector();
                                AdLoader.pageEntries[k].addElement(v);

                                if (len > 0) {
                                    AdLoader.extraNames = new String[len];
                                    for (int l = 0; l < len; l++) {
                                        AdLoader.extraNames[l] = nextField(response, loader);
                                    }
                                }
                                break;
                        }
                    }
                }
                i++;
            }

            if (start) {
                int cnt = Integer.parseInt(AdLoader.requestArgs[7]);

                AdLoader.itemIds = new String[cnt];
                for (int k = 0; k < cnt; k++) {
                    AdLoader.itemIds[k] = nextField(response, loader);
                }
            }
            return true;
        }
    }


    /**
     * Reads the eight campaign-start fields into currentFields. A first field of -1 stops early
     * with true and leaves the other entries from the previous parse. Otherwise the result is
     * false only when field 5 is "0", meaning registration is needed.
     */
    private boolean parseFields(String response) {
        segmentStart = 0;
        offset = indexOfSeparator(response, false);
        int i;
        for (i = 0; i < 8; i++) {
            currentFields[i] = nextField(response, false);
            if (i == 0 && Integer.parseInt(currentFields[i]) == -1) {
                return true;
            }
        }
        if (currentFields[5].equals("0")) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * Sends a POST with the body when request is non-empty, otherwise a GET, adding the collected
     * cookies in both cases. A status other than 200 closes the connection and throws IOException.
     * Each "set-cookie" header is appended to the static cookies as "value; ", so cookies
     * accumulate across requests.
     */
    public static synchronized byte[] httpRequest(String url, String request) throws IOException {
        HttpConnection connection;
        InputStream is;
        byte[] responseBuffer;

        connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);

        //Do a HTTP POST request when a request body is given
        if (!request.equals("")) {
            String request_length = Integer.toString(request.length());

            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Length", request_length);
            if (cookies != "")
                connection.setRequestProperty("cookie", cookies);
            OutputStream os = connection.openOutputStream();
            os.write((request).getBytes());
            os.close();
        } else {
            connection.setRequestMethod(HttpConnection.GET);
            if (cookies != "")
                connection.setRequestProperty("cookie", cookies);
        }

        int code;
        if ((code = connection.getResponseCode()) != HttpConnection.HTTP_OK) {
            connection.close();
            throw new IOException("HTTP response code: " + code);
        }
        for (int i = 0; connection.getHeaderFieldKey(i) != null; i++) {
            String key = connection.getHeaderFieldKey(i);
            String value = connection.getHeaderField(i);
            if (key.equals("set-cookie")) {
                cookies = cookies + value + "; ";
            }
        }
        is = connection.openInputStream();

        // With a known length, the buffer is exactly that size and reading stops when it is full.
        // Without one (length 0 or less), the buffer starts at 10240 bytes, grows by 10240
        // whenever full, and is then cut to the bytes read. A 25000-byte body passes through
        // 10240, 20480 and 30720 bytes and is returned as 25000.
        int length = (int) connection.getLength();
        boolean dynamic = false;
        if (length <= 0) {
            dynamic = true;
            length = 10240;
        }

        int totalRead = 0;
        int read = 0;
        responseBuffer = new byte[length];
        while (read != -1) {
            read = is.read(responseBuffer, totalRead, responseBuffer.length
                    - totalRead);

            if (read > 0) {
                totalRead += read;
            }

            // without a known length, grow the buffer whenever it is full
            if (dynamic) {
                if (totalRead == responseBuffer.length) {
                    int l = responseBuffer.length + 10240;
                    byte[] responseBuffer2 = new byte[l];
                    System.arraycopy(responseBuffer, 0, responseBuffer2, 0,
                            responseBuffer.length);
                    responseBuffer = responseBuffer2;
                    length = 100 * 1024;
                    continue;
                } else {
                    length = responseBuffer.length - totalRead;
                    continue;
                }
            }

            if (totalRead == length)
                read = -1;
        }
        if (dynamic) {
            byte[] responseBuffer2 = new byte[totalRead];
            System.arraycopy(responseBuffer, 0, responseBuffer2, 0, totalRead);
            responseBuffer = responseBuffer2;
        }
        if (is != null)
            is.close();
        if (connection != null)
            connection.close();

        return responseBuffer;
    }

    /**
     * Fetches the given URL with a GET request.
     *
     * @param url Describes the endpoint to be opened
     * @return The response decoded as UTF-8, or an empty string
     */
    synchronized private String fetchText(String url) throws IOException {
        // GET request whose body is decoded as UTF-8; a failure propagates as IOException.
        String returnStringOfCharset = "";
        byte[] returnByteArray;

        returnByteArray = httpRequest(url, "");
        if (returnByteArray != null)
            returnStringOfCharset = new String(returnByteArray, "utf-8");
        return returnStringOfCharset;
    }

    /**
     * Same request and cookie handling as httpRequest, but it returns a UTF-8 reader over the open
     * response stream instead of reading it. The caller consumes and closes the reader, as
     * splitLines does.
     */
    private static synchronized InputStreamReader openHttpReader(String url, String request) throws IOException {
        HttpConnection connection;
        InputStream is;

        connection = (HttpConnection) Connector.open(url);

        if (request != null && !request.equals("")) {
            String request_length = Integer.toString(request.length());
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Length", request_length);
            if (cookies != "")
                connection.setRequestProperty("cookie", cookies);
            connection.openOutputStream().write((request).getBytes());
        } else {
            connection.setRequestMethod(HttpConnection.GET);
            if (cookies != "")
                connection.setRequestProperty("cookie", cookies);
        }

        int code;
        if ((code = connection.getResponseCode()) != HttpConnection.HTTP_OK) {
            connection.close();
            throw new IOException("HTTP response code: " + code);
        }
        for (int i = 0; connection.getHeaderFieldKey(i) != null; i++) {
            String key = connection.getHeaderFieldKey(i);
            String value = connection.getHeaderField(i);
            if (key.equals("set-cookie")) {
                cookies = cookies + value + "; ";
            }
        }
        is = connection.openInputStream();
        return new InputStreamReader(is, "UTF-8");
    }

    /**
     * Sends a POST request over the socket connection and reads the reply.
     *
     * @return the response body, or null when no successful reply was read
     */
    public final synchronized byte[] socketPost(String purl, String prequest) throws IOException {
        // Sends a hand-built HTTP/1.1 POST over the socket that is kept open, and reads one reply.
        // The headers are read byte by byte up to the blank line; the Content-Length value then
        // gives the number of body bytes. For "Content-Length: 42", the text after
        // "Content-Length:" (15 characters) is trimmed to 42. Reading exactly that many bytes,
        // even for a non-200 reply, leaves the stream at the start of the next reply. A status
        // line holding "HTTP" and "200" returns the body; any other reply returns null.
        try {
            // Create a new connection if it is closed earlier.
            if (needNewConnection || socketConn == null) {
                // the previous socket and its streams are closed first
                if (socketConn != null)
                    socketConn.close();
                if (socketIn != null)
                    socketIn.close();
                if (socketOut != null)
                    socketOut.close();
                // The third argument of Connector.open asks for timeout exceptions on this socket.
                socketConn = (SocketConnection) Connector.open("socket://" + socketHost, Connector.READ_WRITE, true);

                socketOut = socketConn.openDataOutputStream();
            }
            String buffer;
            if ((prequest == null) && (prequest.equals(""))) {
                buffer = "POST " + purl + " HTTP/1.1\r\nHost: " + socketHost;
            } else {
                // The request consists of the request line, a Host header with socketHost, a
                // Content-Length equal to the body's character count, a blank line, and then the
                // body.
                buffer = "POST " + purl + " HTTP/1.1\r\nHost: " + socketHost + "\r\n";
                buffer += "Content-Length: " + prequest.length();
            }

            buffer += "\r\n\r\n" + prequest;

            byte[] bytes = buffer.getBytes();
            socketOut.write(bytes);
            socketOut.flush();
            // Input streams are opened only on a fresh connection; later requests reuse them.
            if (needNewConnection || socketConn == null) {
                socketIn = new DataInputStream(socketConn.openInputStream());
                socketReader = new InputStreamReader(socketIn);
                needNewConnection = false;
            }
            int length = 0;
            StringBuffer inWeb = new StringBuffer(150000);
            int data = 0;
            while (data != -1) {
                data = socketIn.read();
                inWeb.append((char) data);
                // The header block ends at the first "\r\n\r\n", and the whole buffer is scanned
                // again after each byte.
                if (inWeb.toString().indexOf("\r\n\r\n") > 0) {
                    Vector aVector = splitString(inWeb.toString(), "\r\n");
                    for (int j = 0; j < aVector.size(); j++) {
                        if (aVector.elementAt(j).toString().indexOf("Content-Length") >= 0)
                            length = Integer.valueOf(aVector.elementAt(j).toString().substring(aVector.elementAt(j).toString()
                                    .indexOf("Content-Length:") + 15, aVector.elementAt(j).toString().length()).trim()).intValue();
                    }
                    if (aVector.elementAt(0).toString().indexOf("HTTP") != -1 && aVector.elementAt(0).toString().indexOf("200") != -1) {
                        byte[] responseBuffer = new byte[length];
                        // the body follows the headers on the raw stream
                        for (int j = 0; j < length; j++) {
                            responseBuffer[j] = socketIn.readByte();
                        }
                        return responseBuffer;
                    }
                    // any other reply: its body is skipped and no body is returned
                    socketIn.readFully(new byte[length]);
                    return null;
                }
            }
            return null;
        } catch (InterruptedIOException e) {
            throw e;
        }
    }

    /**
     * Splits on the delimiter and adds any text after the last match; each search resumes one
     * character after the previous match.
     */
    private static Vector splitString(String string, String delimeter) {
        Vector vector = new Vector();

        if (string != null) {
            int index;
            int lastIndex = 0;

            while ((index = string.indexOf(delimeter, lastIndex)) != -1) {
                vector.addElement(string.substring(lastIndex, index));
                lastIndex = index + 1;
            }
            if (lastIndex < string.length()) {
                vector.addElement(string.substring(lastIndex));
            }
        }

        return vector;
    }

    /**
     * Joins the buffers with "$*sep*$" into one record of the media store named by type and
     * prefix. When jobStartOffering is set, the store is deleted first; otherwise the record is
     * appended. Returns 0, or 5 when writing fails.
     */
    public final synchronized byte saveMediaRecord(boolean autoAdvanceForSaveMediaRecord, int type, boolean jobStartOffering, Vector mediaBuffersForSaveMediaRecord) {
        String recordStoreName = mediaStoreName(type, autoAdvanceForSaveMediaRecord);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        int i = 0;

        while (i < mediaBuffersForSaveMediaRecord.size()) {
            byte[] mediaBuffersElement;
            mediaBuffersElement = null;

            try {
                if (i > 0) {
                    os.write("$*sep*$".getBytes("UTF-8"));
                }

                mediaBuffersElement = (byte[]) mediaBuffersForSaveMediaRecord.elementAt(i);
                os.write(mediaBuffersElement);
            } catch (IOException e) {
                return 5;
            }
            i++;
        }

        RecordStore r = null;

        try {
            try {
                if (jobStartOffering) {
                    RecordStore.deleteRecordStore(recordStoreName);
                }
            } catch (Exception exception) {
            }

            r = RecordStore.openRecordStore(recordStoreName, true);

            byte[] b;
            b = os.toByteArray();
            r.addRecord(b, 0, b.length);
        } catch (Exception exception2) {
            return 5;
        } finally {
            try {
                if (r != null)
                    r.closeRecordStore();
            } catch (Exception exception) {

            }
        }
        return 0;
    }

    /**
     * Collects every record of the media store, inserting each at position 0, so the result is in
     * reverse enumeration order. A missing store gives an empty Vector.
     */
    synchronized private Vector readMediaRecords(int type) {
        String recordStoreName;
        recordStoreName = mediaStoreName(type, AdCanvas.autoAdvance);

        Vector recordVector = new Vector();
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(recordStoreName, false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);

            while (re.hasNextElement()) {
                byte[] bt = re.nextRecord();
                recordVector.insertElementAt(bt, 0);
            }
        } catch (Exception exception) {
        } finally {
            try {
                if (rs != null)
                    rs.closeRecordStore();
            } catch (Exception exception) {
            }
        }
        return recordVector;
    }

    /**
     * Splits record pos on "$*sep*$"; a pos past the end gives an empty Vector. The separator is
     * looked for only while more than seven bytes remain, and the rest then becomes the last part.
     * "AB$*sep*$CD" (11 bytes) matches at 2 to give "AB"; at 9 only two bytes remain, so "CD"
     * follows.
     */
    private static Vector splitMedia(Vector mediaBuffers, int pos) {
        Vector mediaVectors;
        mediaVectors = new Vector();

        if (pos >= mediaBuffers.size()) {
            return mediaVectors;
        }

        byte[] buffer = (byte[]) mediaBuffers.elementAt(pos);
        int i = 0;
        int lastIndex = 0;
        byte[] responseArray;
        int j = 0;

        while (i < buffer.length) {
            if (i + 7 < buffer.length) {
                if (!(buffer[i] == '$' && buffer[i + 1] == '*' && buffer[i + 2] == 's' && buffer[i + 3] == 'e' && buffer[i + 4] == 'p' && buffer[i + 5] == '*' && buffer[i + 6] == '$')) {
                    i++;
                    continue;
                }
            } else {
                i = buffer.length;
            }
            responseArray = new byte[i - lastIndex];
            System.arraycopy(buffer, lastIndex, responseArray, 0, i - lastIndex);

            lastIndex = i + 7;
            i += 7;
            mediaVectors.insertElementAt(responseArray, j++);
        }
        return mediaVectors;
    }

    /**
     * Type 0 is the start offering, 1 the first, 2 the game-over and 3 the last offering. Any
     * other type gives "".
     */
    private static String mediaStoreName(int startType, boolean autoAdvanceForStoreName) {
        String recordStoreName = "";
        String prefix = "cur_";
        if (autoAdvanceForStoreName) {
            prefix = "next_";
        }

        switch (startType) {
            case 0:
                recordStoreName = prefix + "IAStartOfferingMedia";
                break;
            case 1:
                recordStoreName = prefix + "IAFirstOfferingMedia";
                break;
            case 3:
                recordStoreName = prefix + "IALastOfferingMedia";
                break;
            case 2:
                recordStoreName = prefix + "IAGameOverOfferingMedia";
                break;
        }
        return recordStoreName;
    }

    /**
     * Replaces IASDKstatus with one record; loadStatus must read the fields in the same order.
     * Returns 0, or 5 on failure.
     */
    public synchronized static byte saveStatus() {
        byte status = 0;
        RecordStore bStore = null;
        try {
            // Deleting the earlier saved record and saving the new one.
            try {
                RecordStore.deleteRecordStore("IASDKstatus");
            } catch (Exception exception) {
            }
            bStore = RecordStore.openRecordStore("IASDKstatus", true);
            java.io.ByteArrayOutputStream bs = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream dos = new java.io.DataOutputStream(bs);

            //Stored in the order poll count, autoAdvance, replyAttempts, timedOut
            dos.writeInt(AdCanvas.pollCount);
            dos.writeBoolean(AdCanvas.autoAdvance);
            dos.writeInt(AdCanvas.replyAttempts);
            dos.writeBoolean(AdCanvas.timedOut);
            dos.close();
            byte[] abc = bs.toByteArray();
            bStore.addRecord(abc, 0, abc.length);
        } catch (Exception exception) {
            return 5;
        } finally {
            try {
                if (bStore != null)
                    bStore.closeRecordStore();
            } catch (Exception exception) {
                return 5;
            }
        }

        return status;
    }

    /**
     * Reads offlineFlag and reportTimestamp. A missing store returns 5 and leaves both values as
     * they were.
     */
    private static synchronized byte loadReportValues() {
        try {
            RecordEnumeration re;
            RecordStore bStore;
            bStore = RecordStore.openRecordStore("IAMaxValuesOffReport",
                    false);
            re = bStore.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                byte[] bt = re.nextRecord();
                DataInputStream din = new DataInputStream(
                        new ByteArrayInputStream(bt));
                try {
                    offlineFlag = din.readBoolean();
                    reportTimestamp = din.readLong();
                } catch (Exception exception) {
                    return 5;
                }
                din.close();
            }
            bStore.closeRecordStore();
        } catch (Exception e) {

            return 5;
        }
        return 0;
    }

    /**
     * Replaces the store so that it holds only the values of the latest call; it is called
     * whenever an offline count grows.
     */
    private static synchronized byte saveReportValues() {
        RecordStore bStore = null;
        try {
            // Deleting the earlier saved record and saving the new one.
            try {
                RecordStore.deleteRecordStore("IAMaxValuesOffReport");
            } catch (Exception exception) {
            }
            bStore = RecordStore.openRecordStore("IAMaxValuesOffReport", true);
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bs);

            //Stored in the order cancelled flag, current time
            dos.writeBoolean(AdCanvas.cancelled);
            dos.writeLong(System.currentTimeMillis());
            dos.close();

            byte[] abc = bs.toByteArray();

            bStore.addRecord(abc, 0, abc.length);
        } catch (Exception exception) {
            return 5;
        } finally {
            try {
                if (bStore != null)
                    bStore.closeRecordStore();
            } catch (Exception exception) {
                return 5;
            }
        }

        return 0;
    }

    /**
     * whichRecord 2 writes bannerUpdateCount to the banner store; any other value writes
     * emptyUpdateCount to the empty store. Either store is replaced.
     */
    private static synchronized byte saveUpdateCount(int whichRecord) {
        RecordStore bStore = null;
        try {
            // Deleting the earlier saved record and saving the new one.
            try {
                if (whichRecord == 2)
                    RecordStore.deleteRecordStore("IABannerUpdateStatusOffRep");
                else
                    RecordStore.deleteRecordStore("IAEmptyUpdateStatusOffRep");
            } catch (Exception exception) {
            }
            bStore = RecordStore.openRecordStore((whichRecord == 2) ? "IABannerUpdateStatusOffRep" : "IAEmptyUpdateStatusOffRep", true);
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bs);

            dos.writeInt((whichRecord == 2) ? bannerUpdateCount : emptyUpdateCount);
            dos.close();

            byte[] abc = bs.toByteArray();

            bStore.addRecord(abc, 0, abc.length);
        } catch (Exception exception) {
            return 5;
        } finally {
            try {
                if (bStore != null)
                    bStore.closeRecordStore();
            } catch (Exception exception) {
                return 5;
            }
        }

        return 0;
    }

    /**
     * Reads the count chosen by whichRecord into pendingBannerCount or pendingEmptyCount. A
     * missing store returns 5 and keeps the earlier value.
     */
    private static synchronized byte loadUpdateCount(int whichRecord) {
        try {
            RecordEnumeration re;
            RecordStore bStore;
            bStore = RecordStore.openRecordStore((whichRecord == 2) ? "IABannerUpdateStatusOffRep" : "IAEmptyUpdateStatusOffRep", false);
            re = bStore.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                byte[] bt = re.nextRecord();
                DataInputStream din = new DataInputStream(new ByteArrayInputStream(bt));
                try {
                    if (whichRecord == 2)
                        pendingBannerCount = din.readInt();
                    else
                        pendingEmptyCount = din.readInt();
                } catch (Exception exception) {
                    return 5;
                }
                din.close();
            }
            bStore.closeRecordStore();
        } catch (Exception e) {
            return 5;
        }
        return 0;
    }

    /**
     * Restores the four fields written by saveStatus. A missing store, as on a first run, returns
     * 5 and leaves the AdCanvas values unchanged.
     */
    private synchronized static byte loadStatus() {
        try {
            RecordStore bStore;
            RecordEnumeration re;
            bStore = RecordStore.openRecordStore("IASDKstatus", false);
            re = bStore.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                byte[] bt = re.nextRecord();
                DataInputStream din = new DataInputStream(new ByteArrayInputStream(bt));
                try {
                    AdCanvas.pollCount = din.readInt();
                    AdCanvas.autoAdvance = din.readBoolean();
                    AdCanvas.replyAttempts = din.readInt();
                    AdCanvas.timedOut = din.readBoolean();
                } catch (Exception exception) {
                    return 5;
                }
                din.close();
            }
            bStore.closeRecordStore();
        } catch (Exception e) {
            return 5;
        }
        return 0;
    }

    /**
     * Builds the '~'-joined payload posted to offlineReportPage. A non-empty reportUrl comes
     * first, then the records from last to first: records r0, r1, r2 give "reportUrl~r2~r1~r0". A
     * record holding the separator marker is rebuilt as reportUrl up to "&d" plus the marker's own
     * "&d=" part, so "X&ed=&d=100" with marker "$*sep*$&d=200" yields "X&ed=&d=200". A missing
     * store or an unreadable record gives "".
     */
    synchronized private static String loadOfflineReport(String reportUrl) {
        RecordEnumeration re;
        RecordStore bStore;
        String returnString = "";
        try {
            bStore = RecordStore.openRecordStore("IAOfflineReport", false);
            re = bStore.enumerateRecords(null, null, false);
            byte[] bt;
            bt = null;
            // kept in a list: MicroEmulator's previousRecord fails once nextRecord reached the end
            Vector records = new Vector();
            while (re.hasNextElement()) {
                bt = re.nextRecord();
                records.addElement(bt);
            }
            int index = records.size() - 1;

            boolean completionReport = true;
            String imageId = "";
            String start = "";

            if (!reportUrl.equals("")) {
                start = reportUrl.substring(0, reportUrl.indexOf("&d"));
                returnString = reportUrl + "~";
            }
            // Walk the records backwards, joining them with '~'
            do {
                // The first pass uses the last record, already held in bt, and the loop ends once
                // index 0 has been read.
                if (index <= 0 && !completionReport)
                    break;
                if (!completionReport)
                    bt = (byte[]) records.elementAt(--index);
                DataInputStream din = new DataInputStream(new ByteArrayInputStream(bt));
                try {
                    imageId = din.readUTF();
                    if (completionReport) {
                        completionReport = false;
                    } else {
                        returnString = returnString + "~";
                    }

                    if (imageId.indexOf("$*sep*$") != -1) {
                        returnString = returnString + start + imageId.substring("$*sep*$".length());

                    } else {
                        returnString = returnString + imageId;
                    }
                } catch (Exception exception) {
                    return "";
                }
                din.close();
            } while (true);
            bStore.closeRecordStore();
        } catch (Exception e) {
            return "";
        }
        return returnString;
    }

    /**
     * Appends the start URL with an empty "ed" and the current time as "&d=". The store is not
     * cleared first, and loadStartReport returns the record enumerated last.
     */
    private synchronized static byte saveStartReport(String reportUrl) {
        RecordStore bStore = null;
        try {
            bStore = RecordStore.openRecordStore("IAStartOffReport", true);

            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bs);

            String firstStartUrl = reportUrl + "&" + "ed" + "=" + "&" + "d" + "=" + System.currentTimeMillis();
            dos.writeUTF(firstStartUrl);
            dos.close();
            byte[] abc = bs.toByteArray();
            bStore.addRecord(abc, 0, abc.length);
        } catch (Exception exception) {
            return 5;
        } finally {
            try {
                if (bStore != null)
                    bStore.closeRecordStore();
            } catch (Exception exception) {
                return 5;
            }
        }
        return 0;
    }

    /**
     * Returns the text of the record enumerated last, or "" when the store is missing or empty.
     */
    synchronized private static String loadStartReport() {
        RecordEnumeration re;
        RecordStore bStore;
        String returnString = "";
        byte[] bt = null;
        try {
            bStore = RecordStore.openRecordStore("IAStartOffReport", false);
            re = bStore.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                bt = re.nextRecord();
            }
            DataInputStream din = new DataInputStream(new ByteArrayInputStream(
                    bt));
            try {
                returnString = din.readUTF();
            } catch (Exception exception) {
                return "";
            }
            din.close();
            bStore.closeRecordStore();
        } catch (Exception e) {
            return "";
        }
        return returnString;
    }

    //To save the offline report and eventcode for all the offerings.
    private synchronized static byte saveOfflineReport(String reportUrl, String eventCode, boolean loader, boolean pending) {
        RecordStore bStore = null;
        try {
            String aReport;
            String bufferedReport;

            // Drop the "s=" parameter from the report
            if (!loader && !pending) {
                // "d=5/s=7/oi=1/n=3" becomes "d=5/oi=1/n=3". When "s=" is the last parameter,
                // everything from it on is dropped. Only reports that are neither loader nor
                // pending are trimmed.
                int loc = reportUrl.indexOf("s=");
                if (loc != -1) {
                    aReport = reportUrl.substring(0, loc);
                    String temp;
                    temp = reportUrl.substring(loc);
                    loc = temp.indexOf("/");
                    if (loc != -1) {
                        reportUrl = aReport + temp.substring(loc + 1);
                    } else {
                        reportUrl = aReport;
                    }
                }
            }

            bStore = RecordStore.openRecordStore("IAOfflineReport", true);
            boolean firstRecord = true;
            if (bStore.getNumRecords() > 0) {
                firstRecord = false;
            }

            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bs);
            // A loader report added to a non-empty store is stored only as "$*sep*$&d=<time>", and
            // loadOfflineReport rebuilds it from the start report. Every other report stores the
            // URL with "/ed=" and the event code.
            if (firstRecord == false && loader) {
                long timestamp = System.currentTimeMillis();
                bufferedReport = "$*sep*$" + "&" + "d" + "=" + timestamp;
            } else {
                bufferedReport = reportUrl + "/" + "ed" + "=" + eventCode;
            }
            dos.writeUTF(bufferedReport);
            dos.close();
            byte[] abc = bs.toByteArray();
            bStore.addRecord(abc, 0, abc.length);
        } catch (Exception exception) {
            return 5;
        } finally {
            try {
                if (bStore != null)
                    bStore.closeRecordStore();
            } catch (Exception exception) {
                return 5;
            }
        }
        return 0;
    }

    /**
     * Each offline store is deleted in its own try, so a missing store does not stop the rest; the
     * in-memory counts are then zeroed.
     */
    private static void clearReportStores() {
        try {
            RecordStore.deleteRecordStore("IAOfflineReport");
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        try {
            RecordStore.deleteRecordStore("IAStartOffReport");
        } catch (Exception exception1) {
            exception1.printStackTrace();
        }
        try {
            RecordStore.deleteRecordStore("IABannerUpdateStatusOffRep");
        } catch (Exception exception1) {
            exception1.printStackTrace();
        }
        try {
            RecordStore.deleteRecordStore("IAEmptyUpdateStatusOffRep");
        } catch (Exception exception1) {
            exception1.printStackTrace();
        }
        try {
            RecordStore.deleteRecordStore("IAMaxValuesOffReport");
        } catch (Exception exception1) {
            exception1.printStackTrace();
        }
        pendingBannerCount = 0;
        pendingEmptyCount = 0;
        bannerUpdateCount = 0;
        emptyUpdateCount = 0;
    }

    /**
     * Parses digits with an optional leading '+': "+4412" gives 4412. Anything unparsable gives
     * -1, which callers treat as invalid.
     */
    private static long parsePhoneNumber(String aCouponString) {
        long aCouponNumber;
        try {
            if (!(aCouponString.startsWith("+"))) {
                aCouponNumber = Long.parseLong(aCouponString);
            } else {
                aCouponNumber = Long.parseLong(aCouponString.substring(1, aCouponString.length()));
            }
        } catch (Exception exception) {
            aCouponNumber = -1;
        }
        return aCouponNumber;

    }

    /**
     * Parameters shared by the status reports. "ni" with pendingPayload is added only in AdCanvas
     * state 4 when the payload is non-empty.
     */
    private static String[] buildReportParams(String reportTimestamp) {
        String[] reportParams;
        if ((AdCanvas.displayState == 4) && !(AdCanvas.pendingPayload == null)
                && !AdCanvas.pendingPayload.equals("")) {
            reportParams = new String[]{"cn", AdCanvas.contentName,
                    "s", currentFields[0], "ca", nextFields[0],
                    "oi", nextFields[1], "v",
                    "189722", "w", AdCanvas.widthText, "h", AdCanvas.heightText,
                    "ni", AdCanvas.pendingPayload, "d", reportTimestamp,
                    "ci", AdCanvas.clientId};

        } else {
            reportParams = new String[]{"cn", AdCanvas.contentName,
                    "s", currentFields[0], "ca", nextFields[0],
                    "oi", nextFields[1], "v",
                    "189722", "w", AdCanvas.widthText, "h", AdCanvas.heightText,
                    "d", reportTimestamp, "ci", AdCanvas.clientId};
        }
        return reportParams;
    }
}

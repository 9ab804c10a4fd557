/*
 * A full-screen status canvas that also runs a counted license check against an HTTP server,
 * keeping its counters through GameScreen.readRecord(2, 1) and writeRecord(2, 1, ...).
 * validateLicense loads the counters and uses them to decide whether this run must contact the
 * server. It then maps the reply, with retries, to a status, updates the counters and saves them.
 * The counters are static, so they are shared by all instances and reloaded on each validation.
 * The constructor shows the canvas and reads optional frequency and grace overrides from
 * application properties.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class LicenseCanvas extends Canvas {

    /**
     * Set after a server contact that ended in an error; it forces a server check on the next run.
     */
    public static boolean licenseInvalid = false;

    /**
     * runCount counts runs since the last server check, and failCount counts error results outside
     * demo mode; both are saved and reloaded.
     */
    public static int runCount = 0, failCount = 0;

    /**
     * True only when no saved state existed at load time.
     */
    public static boolean firstRun = false;

    /**
     * The number of error results reported as valid before ERROR is returned.
     */
    public static int graceRunsAllowed = 1;
    /**
     * checkFrequency is the run count at which the server is contacted again; result holds the
     * last status from validateLicense.
     */
    public int checkFrequency = 10, result = 0;
    public int width, height;
    public String message;
    public int gameId;
    public byte carrierId;
    public String serverUrl, userId, appVersion;
    public static Game_DINER2_1P midlet;
    /**
     * fetchLicenseResponse can also return 3, 6001, 6002 or other values derived from the reply.
     */
    public static final int AUTH_STATUS_VALID = 0,
            AUTH_STATUS_ERROR = -1, AUTH_TRANSIENT_ERROR = 2,
            AUTH_STATUS_EXPIRED = 1;

    public LicenseCanvas(String serverUrl, int gameId, byte carrierId, String userId, String appVersion, Game_DINER2_1P midlet) {
        this.serverUrl = serverUrl;
        this.gameId = gameId;
        this.carrierId = carrierId;
        this.userId = userId;
        this.appVersion = appVersion;
        LicenseCanvas.midlet = midlet;
        this.setFullScreenMode(true);
        width = this.getWidth();
        height = this.getHeight();
        message = "";

        // Optional overrides from the application properties
        String override = GameScreen.getAppProperty(LicenseCanvas.midlet, "Glu-Mrc-Check-Frequency");
        // Integer.parseInt throws NumberFormatException for a non-numeric property value, and that
        // exception escapes the constructor.
        if (override != null) {
            checkFrequency = Integer.parseInt(override);
        }

        override = GameScreen.getAppProperty(LicenseCanvas.midlet, "Glu-Mrc-Grace-Runs-Allowed");
        if (override != null) {
            graceRunsAllowed = Integer.parseInt(override);
        }

        // The canvas is shown immediately so validation messages are visible.
        Game_DINER2_1P.setScreen(this);
    }

    public int validateLicense() {
        // For appVersion "128" only the message differs; validation is the same.
        if (appVersion.equals("128")) {
            setMessage("Validating Demo...");
        } else {
            setMessage("Validating License...");
        }
        loadState();

        result = AUTH_STATUS_VALID;
        // With checkFrequency 10, a server check sets runCount to 1. The next nine runs raise it
        // to 10 without contacting the server, and the run after that contacts it again. A missing
        // saved state or a stored invalid flag forces a check now.
        boolean contactServer = (licenseInvalid || firstRun || runCount >= checkFrequency);
        if (contactServer) {
            result = fetchLicenseResponse();
            switch (result) {
                // Valid, the transient error and any other code clear the invalid flag and restart
                // the count at 1; failCount is not reset here.
                default:
                    licenseInvalid = false;
                    runCount = 1;
                    break;

                // The result stays EXPIRED, and licenseInvalid keeps its loaded value.
                case AUTH_STATUS_EXPIRED:
                    // forces a check on the next run
                    runCount = checkFrequency + 1;
                    break;


                // With graceRunsAllowed 1, the first error outside demo mode is reported as VALID
                // and the second as ERROR. Because failCount is reset only when no saved state
                // exists, grace runs are counted over the whole life of the saved record.
                case AUTH_STATUS_ERROR:
                    if (!GameScreen.demoActive) {
                        // Start counting away grace runs that we will allow
                        failCount++;

                        if (failCount <= graceRunsAllowed) {
                            result = AUTH_STATUS_VALID;
                        }
                    }

                    licenseInvalid = true;

                    break;

            }
        } else {
            runCount++;
        }

        // Persist counts
        saveState();

        return result;
    }

    public static String describeResult(int result) {
        switch (result) {
            default:
                return "License validated. Response=" + result;
            case AUTH_STATUS_EXPIRED:
                return "License Expired";
            case AUTH_STATUS_ERROR:
                return "There was a problem validating your license. Please make sure that network access is allowed for this game.";

        }
    }

    /**
     * Returns a status after up to three GET requests: attempt is raised on each failure, and the
     * method gives up once it exceeds 2.
     */
    private int fetchLicenseResponse() {
        int retCode = AUTH_STATUS_VALID;

        HttpConnection connection = null;
        InputStream is = null;

        //retry 2 times, if request fails
        int attempt = 0;

        while (true) {

            try {
                // serverUrl is joined directly to "uid=", so it must already end where a query
                // parameter can start.
                String url = serverUrl + "uid=" + userId + "&cid=" + carrierId + "&gid=" + gameId + "&ver=" + appVersion;
                connection = (HttpConnection) Connector.open(url);
                connection.setRequestMethod(HttpConnection.GET);
                connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                connection.setRequestProperty("Connection", "close");


                int status = connection.getResponseCode();

                // A reply other than HTTP 200 counts as a failed attempt; the third one returns
                // ERROR.
                if (status != HttpConnection.HTTP_OK) {
                    attempt = attempt + 1;
                    if (attempt > 2) {
                        return AUTH_STATUS_ERROR;
                    } else {
                        continue;
                    }
                }

                is = connection.openInputStream();
                byte[] header = new byte[6];
                // A single read fills at most 6 bytes, and bytes not read stay 0, so an empty body
                // gives header[0] 0 and falls to the retry branch.
                is.read(header);


                // The first byte selects the outcome: '0' to '2' return 0 to 2 directly.
                switch (header[0]) {
                    case '0':
                    case '1':
                    case '2':
                        return header[0] - '0';

                    case '3':
                        // Bytes 2 to 5 are parsed as a decimal number; for example, a body whose
                        // first byte is '3' and whose bytes 2 to 5 read "6001" returns 6001. Any
                        // other number retries and finally returns 3. Text that is not a number
                        // throws, is retried by the catch, and ends in ERROR.
                        retCode = Integer.parseInt(new String(header, 2, header.length - 2));
                        switch (retCode) {
                            default:
                                attempt = attempt + 1;
                                if (attempt > 2) {
                                    return header[0] - '0';
                                } else {
                                    continue;
                                }
                            case 6001:
                            case 6002:
                                return retCode;
                        }

                    // Any other first byte retries; after the third try the return value is that
                    // byte minus '0'.
                    default:
                        attempt = attempt + 1;
                        if (attempt > 2) {
                            return header[0] - '0';
                        } else {
                            continue;
                        }
                }

            } catch (Exception e) {

                // Exceptions from opening, reading or parsing count as failed attempts; the third
                // one returns ERROR.
                attempt = attempt + 1;
                if (attempt > 2) {
                    return AUTH_STATUS_ERROR;
                } else {
                    continue;
                }
            } finally {
                // This runs after every attempt, including each continue. A return in this finally
                // replaces whatever the try or catch was returning, so a failed close yields
                // AUTH_TRANSIENT_ERROR.
                try {
                    if (connection != null) {
                        connection.close();
                    }

                    if (is != null) {
                        is.close();
                    }
                } catch (Exception e) {
                    return AUTH_TRANSIENT_ERROR;
                }
            }
        }
    }

    /**
     * serviceRepaints blocks until the new message is painted, so the message appears before the
     * network call that follows.
     */
    private void setMessage(String message) {
        this.message = message;
        repaint();
        serviceRepaints();
    }

    public void showNotify() {
    }

    /**
     * Paints a black background with the message centred horizontally and its baseline at
     * mid-height.
     */
    public void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);

        g.setColor(0xffffff);
        g.drawString(message, width >> 1, height >> 1, Graphics.BASELINE | Graphics.HCENTER);
    }

    /**
     * Keeps the paint area in step with the actual canvas size.
     */
    public void sizeChanged(int w, int h) {
        width = w;
        height = h;
    }

    /**
     * Reads three ints in the order saveState writes them: invalid flag, runCount, failCount. With
     * no saved records, the counters reset and firstRun is set, which forces a server check.
     * Errors are swallowed, leaving whatever was read before the failure.
     */
    private static void loadState() {
        try {
            firstRun = false;
            if (GameScreen.hasStoreRecords(2)) {
                ByteArrayInputStream bis = new ByteArrayInputStream(GameScreen.readRecord(2, 1));
                DataInputStream in = new DataInputStream(bis);

                licenseInvalid = in.readInt() != 0;
                runCount = in.readInt();
                failCount = in.readInt();

                in.close();
                bis.close();
            } else {
                licenseInvalid = false;
                runCount = 0;
                firstRun = true;
                failCount = 0;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes the invalid flag as 1 or 0, then runCount and failCount; this layout must stay in
     * step with loadState. Write failures are ignored.
     */
    private static void saveState() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);

            out.writeInt(licenseInvalid ? 1 : 0);
            out.writeInt(runCount);
            out.writeInt(failCount);

            byte[] data = bos.toByteArray();
            bos.close();

            GameScreen.writeRecord(2, 1, data);
        } catch (Exception e) {
        }
    }
}

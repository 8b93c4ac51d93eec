package device.com.siemens.icm.io;

import device.com.sun.midp.io.Loopback;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Module stand-in for the module's AT command channels behind com.siemens.icm.io.ATCommand: a
 * few channels, each a small AT interpreter, the RING, DSR, DCD and CONN lines, URCs, and data
 * calls whose remote party echoes what it receives. Event types are those of ATCommand's
 * COMEventType; the console's urc, ring, dcd and dsr commands call {@link #urc} and {@link #line}.
 */
public class ATCommand {

    public static final int RING = 0;
    public static final int DSR = 1;
    public static final int DCD = 2;
    private static final int URC = 3;
    private static final int CONN = 4;
    private static final int RESPONSE = 5;

    private static final String MANUFACTURER = "Stand-in Works";
    private static final String MODEL = "STANDIN-1";
    private static final String REVISION = "REVISION 01.000";
    private static final String IMEI = "001010012345672";
    private static final long DIAL_MS = 500;

    private static final String OK = "\r\nOK\r\n";
    private static final String ERROR = "\r\nERROR\r\n";
    private static final String NO_CARRIER = "\r\nNO CARRIER\r\n";
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("uu/MM/dd,HH:mm:ss");
    private static final Pattern SET_CLOCK = Pattern.compile("\\+CCLK=\"(.*)\"");
    private static final Pattern DIAL = Pattern.compile("D[0-9+*#]+");

    private static final Channel[] channels = new Channel[3];
    /** RING, DSR and DCD, the module's lines that every channel reports. */
    private static final boolean[] lines = new boolean[3];
    /** The module clock: its offset to the host clock. */
    private static volatile Duration clock = Duration.ZERO;

    private static final class Channel {
        final int id;
        final boolean csd;
        final boolean urc;
        final int[] events = new int[6];
        final Queue<byte[]> urcs = new ArrayDeque<>();
        /** The Loopback handle of the data call's remote party; 0 without a call. */
        int call;
        boolean busy;
        boolean aborted;
        byte[] response;

        Channel(int id, boolean csd, boolean urc) {
            this.id = id;
            this.csd = csd;
            this.urc = urc;
        }

        synchronized void raise(int type) {
            events[type]++;
            notifyAll();
        }

        synchronized void setConn(boolean on) {
            if ((call != 0) == on) {
                return;
            }
            try {
                if (on) {
                    call = Loopback.open(new Loopback("data call of AT channel " + id, 9600, 0));
                } else {
                    Loopback.close(call);
                    call = 0;
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            raise(CONN);
        }

        synchronized byte[] finish(String answer, boolean callback) {
            byte[] bytes = answer.getBytes(StandardCharsets.ISO_8859_1);
            busy = false;
            if (callback) {
                response = bytes;
                raise(RESPONSE);
            }
            notifyAll();
            return bytes;
        }

        synchronized void await() {
            try {
                wait();
            } catch (InterruptedException e) {
                // the module's threads are woken by notifyCom, not by interrupts
            }
        }
    }

    public static synchronized int openATCommand(boolean csd, boolean urc) {
        for (int ch = 0; ch < channels.length; ch++) {
            if (channels[ch] == null) {
                channels[ch] = new Channel(ch, csd, urc);
                return ch;
            }
        }
        throw new IllegalStateException("no AT channel free");
    }

    public static synchronized void closeATCommand(int ch) {
        channel(ch).setConn(false);
        channels[ch] = null;
    }

    private static synchronized Channel channel(int ch) {
        if (ch < 0 || ch >= channels.length || channels[ch] == null) {
            throw new IllegalStateException("AT channel " + ch + " is not open");
        }
        return channels[ch];
    }

    /** TEXT arrives as a URC on every channel that listens to URCs. */
    public static synchronized void urc(String text) {
        for (Channel c : channels) {
            if (c != null && c.urc) {
                synchronized (c) {
                    c.urcs.add(("\r\n" + text + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    c.raise(URC);
                }
            }
        }
    }

    /** The RING, DSR or DCD line goes to the level on; a change is an event on every channel. */
    public static synchronized void line(int type, boolean on) {
        if (lines[type] != on) {
            lines[type] = on;
            for (Channel c : channels) {
                if (c != null) {
                    c.raise(type);
                }
            }
        }
    }

    private static Channel begin(int ch) {
        Channel c = channel(ch);
        synchronized (c) {
            if (c.busy) {
                throw new IllegalStateException("an AT command is pending");
            }
            c.busy = true;
            c.aborted = false;
            c.response = null;
            c.events[RESPONSE] = 0;
        }
        return c;
    }

    public static byte[] sendATCommand(int ch, String cmd) {
        Channel c = begin(ch);
        return c.finish(interpret(c, cmd), false);
    }

    public static void sendATCmdNow(int ch, String cmd) {
        Channel c = begin(ch);
        Thread t = new Thread(() -> c.finish(interpret(c, cmd), true), "AT channel " + ch);
        t.setDaemon(true);
        t.start();
    }

    public static byte[] cancelCommandHW(int ch) {
        Channel c = channel(ch);
        synchronized (c) {
            if (!c.busy && c.response == null) {
                throw new IllegalStateException("no AT command pending");
            }
            c.aborted = true;
            c.notifyAll();
            while (c.busy) {
                c.await();
            }
            byte[] answer = c.response;
            c.response = null;
            c.events[RESPONSE] = 0;
            return answer;
        }
    }

    public static byte[] getResponseHW(int ch) {
        Channel c = channel(ch);
        synchronized (c) {
            byte[] answer = c.response;
            c.response = null;
            return answer;
        }
    }

    /** The answer of the module to one command line, framed as the module frames it. */
    private static String interpret(Channel c, String cmd) {
        String line = cmd.trim().toUpperCase();
        if (!cmd.endsWith("\r") || !line.startsWith("AT")) {
            return ERROR;
        }
        String body = line.substring(2);
        switch (body) {
            case "":
                return OK;
            case "I":
                return info(MANUFACTURER + "\r\n" + MODEL + "\r\n" + REVISION);
            case "+CGMI":
                return info(MANUFACTURER);
            case "+CGMM":
                return info(MODEL);
            case "+CGMR":
                return info(REVISION);
            case "+CGSN":
                // AT+CGSN always answers the fixed IMEI above, while a real module reports the
                // IMEI of its own hardware.
                return info(IMEI);
            case "+CCLK?":
                return info("+CCLK: \"" + LocalDateTime.now().plus(clock).format(CLOCK) + "\"");
            case "H":
                c.setConn(false);
                return OK;
        }
        Matcher set = SET_CLOCK.matcher(body);
        if (set.matches()) {
            try {
                clock = Duration.between(LocalDateTime.now(), LocalDateTime.parse(set.group(1), CLOCK));
                return OK;
            } catch (DateTimeParseException e) {
                return ERROR;
            }
        }
        // Any command not matched above, such as AT+CSQ, or a voice dial ending in a semicolon,
        // answers ERROR in this stub, while a real module accepts such standard AT commands.
        return DIAL.matcher(body).matches() ? dial(c) : ERROR;
    }

    private static String info(String text) {
        return "\r\n" + text + "\r\n" + OK;
    }

    /** Dials for DIAL_MS unless cancelled; only a channel with CSD support gets the data call. */
    private static String dial(Channel c) {
        synchronized (c) {
            long end = System.currentTimeMillis() + DIAL_MS;
            for (long left = DIAL_MS; !c.aborted && left > 0; left = end - System.currentTimeMillis()) {
                try {
                    c.wait(left);
                } catch (InterruptedException e) {
                    // only a cancel ends the dial early
                }
            }
            if (c.aborted || !c.csd) {
                return NO_CARRIER;
            }
            c.setConn(true);
            return "\r\nCONNECT 9600\r\n";
        }
    }

    public static void waitCom(int ch, int type) {
        Channel c = channel(ch);
        synchronized (c) {
            while (c.events[type] == 0) {
                c.await();
            }
            c.events[type]--;
        }
    }

    public static void notifyCom(int ch, int type) {
        channel(ch).raise(type);
    }

    public static synchronized boolean getRingHW(int ch) {
        channel(ch);
        return lines[RING];
    }

    public static synchronized boolean getDcdHW(int ch) {
        channel(ch);
        return lines[DCD];
    }

    public static synchronized boolean getDsrHW(int ch) {
        channel(ch);
        return lines[DSR];
    }

    public static byte[] getUrcHW(int ch) {
        Channel c = channel(ch);
        synchronized (c) {
            return c.urcs.poll();
        }
    }

    public static boolean getConnHW(int ch) {
        Channel c = channel(ch);
        synchronized (c) {
            return c.call != 0;
        }
    }

    public static boolean getCSDSupport(int ch) {
        return channel(ch).csd;
    }

    /** DTR off ends a data call, as the module does by default (AT&amp;D2). */
    public static void setDtrHW(int ch, boolean dtr) {
        Channel c = channel(ch);
        if (!dtr) {
            c.setConn(false);
        }
    }

    /** The remote party of the data call on channel ch, which echoes what it receives. */
    private static Loopback remote(int ch) throws IOException {
        Channel c = channel(ch);
        synchronized (c) {
            if (!c.csd) {
                throw new IOException("AT channel " + ch + " has no CSD support");
            }
            if (c.call == 0) {
                throw new IOException("no data call on AT channel " + ch);
            }
            return Loopback.get(c.call);
        }
    }

    /** Blocks until the remote party sent something; -1 once the call has ended. */
    public static int readBytes(int ch, byte[] buff, int off, int len) throws IOException {
        Loopback remote = remote(ch);
        int n;
        while ((n = remote.read(buff, off, len)) == 0) {
            // nothing from the remote party yet
        }
        return n;
    }

    public static int availableBytes(int ch) throws IOException {
        return remote(ch).available();
    }

    public static void sendBytes(int ch, byte[] data, int off, int len) throws IOException {
        remote(ch).write(data, off, len);
    }

    public static void flushBuffer(int ch) throws IOException {
        remote(ch);
    }

    public static byte[] breakData(int ch) throws IOException {
        remote(ch);
        return interpret(channel(ch), "ATH\r").getBytes(StandardCharsets.ISO_8859_1);
    }

    public static void finalize(Object self) {
    }

    public static void registerCleanup(Object self) {
    }
}

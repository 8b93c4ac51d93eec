package device;

import device.javax.microedition.midlet.EventThread;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Module stand-in: the console that feeds the outside world's input to the module stand-in, one
 * command a line from standard input.
 */
public class Console {

    static final String COMMANDS = "start, pause, destroy, stop, urc TEXT, ring 0|1, dcd 0|1, dsr 0|1, "
            + "gpio N 0|1, adc CH VALUE, pulses N, bearer STATE";

    static void start() {
        Thread reader = new Thread(Console::readLines, "console");
        reader.setDaemon(true);
        reader.start();
    }

    private static void readLines() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try {
            for (String line; (line = in.readLine()) != null; ) {
                execute(line.trim());
            }
        } catch (IOException e) {
            System.err.println("console: " + e);
        }
    }

    static void execute(String line) {
        String[] word = line.split("\\s+", 2);
        switch (word[0]) {
            case "start" -> EventThread.post(EventThread.START);
            case "pause" -> EventThread.post(EventThread.PAUSE);
            case "destroy" -> EventThread.post(EventThread.DESTROY);
            case "stop" -> EventThread.post(EventThread.STOP);
            default -> System.out.println("unknown command: " + line + " (commands: " + COMMANDS + ")");
        }
    }
}

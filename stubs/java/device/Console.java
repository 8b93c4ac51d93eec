package device;

import device.com.siemens.icm.io.ADC;
import device.com.siemens.icm.io.ATCommand;
import device.com.siemens.icm.io.BearerControl;
import device.com.siemens.icm.io.Gpio;
import device.com.siemens.icm.io.PulseInput;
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
                try {
                    execute(line.trim());
                } catch (RuntimeException e) {
                    System.out.println(line.trim() + ": " + e.getMessage());
                }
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
            case "urc" -> ATCommand.urc(word.length > 1 ? word[1] : "");
            case "ring" -> ATCommand.line(ATCommand.RING, number(word, 0) == 1);
            case "dcd" -> ATCommand.line(ATCommand.DCD, number(word, 0) == 1);
            case "dsr" -> ATCommand.line(ATCommand.DSR, number(word, 0) == 1);
            case "gpio" -> Gpio.drive(number(word, 0), number(word, 1));
            case "adc" -> ADC.measure(number(word, 0), number(word, 1));
            case "pulses" -> PulseInput.pulses(number(word, 0));
            case "bearer" -> BearerControl.enter(number(word, 0));
            default -> System.out.println("unknown command: " + line + " (commands: " + COMMANDS + ")");
        }
    }

    /** The i-th number after the command word. */
    private static int number(String[] word, int i) {
        String[] numbers = word.length > 1 ? word[1].split("\\s+") : new String[0];
        if (i >= numbers.length) {
            throw new IllegalArgumentException("a number is missing");
        }
        return Integer.parseInt(numbers[i]);
    }
}

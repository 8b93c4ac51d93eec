/*
 * Runs each lifecycle test in a separate JVM that has the device agent in console mode and Main as
 * its entry point, so a whole MIDlet lifecycle runs there. The nested MIDlets print a line for
 * each lifecycle call, or throw at a chosen step. Vm.expect reads the child's merged output line
 * by line, and Vm.send writes console commands to its standard input. Vm.exit waits for the child
 * to end and returns its exit code; a test fails if an expected line or the exit does not come
 * within twenty seconds.
 */
package javax.microedition.midlet;

import static org.junit.Assert.*;

import com.siemens.icm.misc.Watchdog;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/** Starts a JVM as the README does, with a MIDlet of this test, and drives it from the console. */
public class MainTest {

    /**
     * Prints one line for each lifecycle call. When no JAD is given, MIDlet-Name is absent and the
     * tests expect it to print as null.
     */
    public static class Lifecycle extends MIDlet {
        protected void startApp() {
            System.out.println("started " + getAppProperty("MIDlet-Name"));
        }

        protected void pauseApp() {
            System.out.println("paused");
        }

        protected void destroyApp(boolean unconditional) {
            System.out.println("destroyed " + unconditional);
        }
    }

    public static class FailingStart extends Lifecycle {
        protected void startApp() {
            throw new RuntimeException("no start");
        }
    }

    /**
     * Starts normally the first time, then throws on the second startApp, which is the resume
     * after a pause.
     */
    public static class FailingResume extends Lifecycle {
        private boolean started;

        protected void startApp() {
            if (started) {
                throw new RuntimeException("no resume");
            }
            started = true;
            super.startApp();
        }
    }

    public static class FailingPause extends Lifecycle {
        protected void pauseApp() {
            throw new RuntimeException("no pause");
        }
    }

    /**
     * The test expects that constructing a second MIDlet inside startApp throws SecurityException;
     * its message is printed for the test to match.
     */
    public static class SecondMidlet extends Lifecycle {
        protected void startApp() {
            try {
                new Lifecycle();
            } catch (SecurityException e) {
                System.out.println("refused: " + e.getMessage());
            }
        }
    }

    /**
     * Starts the watchdog with argument 1 and never kicks it, so the test expects an expiry report
     * and a nonzero exit.
     */
    public static class UnkickedWatchdog extends Lifecycle {
        protected void startApp() {
            Watchdog.start(1);
        }
    }

    /** A running module VM: its output lines, its console and its exit. */
    static class Vm {
        final Process process;
        final Thread reader;
        final Writer console;
        /**
         * The reader thread fills this with each output line, and expect and exit drain it; an
         * exception while reading is queued as its text.
         */
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        /**
         * Every line taken so far, shown in failure messages.
         */
        final StringBuilder seen = new StringBuilder();

        /** Starts MIDLET with handle 1, or with no arguments when MIDLET is null. */
        Vm(String midlet, String... properties) throws Exception {
            List<String> cmd = new ArrayList<>();
            cmd.add(System.getProperty("java.home") + "/bin/java");
            // The properties are JVM options, so they must come before the agent, the class path
            // and the main class.
            cmd.addAll(Arrays.asList(properties));
            // The paths are relative, so they resolve against the working directory of the test
            // run.
            cmd.addAll(Arrays.asList("-javaagent:target/device-agent.jar=console",
                    "-cp", "target/classes" + File.pathSeparator + "target/lib/*" + File.pathSeparator + "target/test-classes",
                    "javax.microedition.midlet.Main"));
            if (midlet != null) {
                cmd.addAll(Arrays.asList(midlet, "1"));
            }
            // Merging standard error into standard output lets lines from either stream reach the
            // one queue.
            process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            console = new OutputStreamWriter(process.getOutputStream());
            reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        lines.add(line);
                    }
                } catch (Exception e) {
                    lines.add(e.toString());
                }
            });
            // A daemon thread, so a reader still blocked on the child's output cannot keep the
            // test JVM alive.
            reader.setDaemon(true);
            reader.start();
        }

        /**
         * Consumes lines until one contains text, so lines before it are dropped and a later
         * expect cannot match them. Each poll waits at most 20 seconds, and a null poll fails with
         * every line seen so far.
         */
        void expect(String text) throws Exception {
            while (true) {
                String line = lines.poll(20, TimeUnit.SECONDS);
                assertNotNull("no line with '" + text + "' in:\n" + seen, line);
                seen.append(line).append('\n');
                if (line.contains(text)) {
                    return;
                }
            }
        }

        void send(String command) throws Exception {
            // The newline ends the command for the console's line reader, and flush sends it now
            // rather than leaving it in the writer's buffer.
            console.write(command + "\n");
            console.flush();
        }

        int exit() throws Exception {
            // Waits for the process and then for the reader, so seen holds all the child printed
            // before exitValue is read.
            assertTrue("the VM did not end", process.waitFor(20, TimeUnit.SECONDS));
            reader.join(5000);
            for (String line; (line = lines.poll()) != null; ) {
                seen.append(line).append('\n');
            }
            return process.exitValue();
        }
    }

    @Test
    public void consoleDrivesTheLifecycle() throws Exception {
        File jad = File.createTempFile("suite", ".jad");
        // The JAD names x.Y, yet the test expects Lifecycle's output, so the class given as an
        // argument takes precedence over MIDlet-1.
        Files.writeString(jad.toPath(), "MIDlet-Name: Test Suite\nMIDlet-1: Test, , x.Y\n");
        Vm vm = new Vm(Lifecycle.class.getName(), "-Dmodule.jad=" + jad);
        vm.expect("started Test Suite");
        vm.send("pause");
        vm.expect("paused");
        vm.send("start");
        vm.expect("started Test Suite");
        // An unknown command is answered with the command list and leaves the MIDlet running, as
        // the destroy that follows shows.
        vm.send("bogus");
        vm.expect("unknown command: bogus (commands: start, pause, destroy, stop");
        vm.send("destroy");
        vm.expect("destroyed true");
        assertEquals(0, vm.exit());
        jad.delete();
    }

    @Test
    public void withoutArgumentsStartsTheJadsMidlet() throws Exception {
        File jad = File.createTempFile("suite", ".jad");
        Files.writeString(jad.toPath(), "MIDlet-1: Test, , " + Lifecycle.class.getName() + "\nMIDlet-Name: Jad Suite\n");
        // Without arguments, Main takes the MIDlet class from the third field of the JAD's
        // MIDlet-1 entry.
        Vm vm = new Vm(null, "-Dmodule.jad=" + jad);
        vm.expect("started Jad Suite");
        vm.send("destroy");
        vm.expect("destroyed true");
        assertEquals(0, vm.exit());
        jad.delete();
    }

    @Test
    public void stopEndsTheVmWithoutTheMidlet() throws Exception {
        Vm vm = new Vm(Lifecycle.class.getName());
        vm.expect("started null");
        // stop ends the VM with code 0 without calling destroyApp; the check on seen runs after
        // exit has drained all output.
        vm.send("stop");
        vm.expect("forcing Java shutdown");
        assertEquals(0, vm.exit());
        assertFalse(vm.seen.toString(), vm.seen.toString().contains("destroyed"));
    }

    @Test
    public void unknownMidletClassIsReported() throws Exception {
        Vm vm = new Vm("no.such.Midlet");
        vm.expect("JAVA ERROR: One or more MIDlet class(es) not found: no.such.Midlet");
        // After the not-found report the VM stays up until it is told to stop.
        vm.send("stop");
        assertEquals(0, vm.exit());
    }

    @Test
    public void failingStartOrPauseLeadsToDestroy() throws Exception {
        // Each case starts a fresh VM. An exception from startApp, from a resume after pause, or
        // from pauseApp is reported and followed by destroyApp(true), and the VM still exits with
        // 0.
        Vm vm = new Vm(FailingStart.class.getName());
        vm.expect("Unrecoverable error in MIDlet.startApp() java.lang.RuntimeException: no start");
        vm.expect("destroyed true");
        assertEquals(0, vm.exit());
        vm = new Vm(FailingResume.class.getName());
        vm.expect("started null");
        vm.send("pause");
        vm.expect("paused");
        vm.send("start");
        vm.expect("Unrecoverable error in MIDlet.startApp() java.lang.RuntimeException: no resume");
        vm.expect("destroyed true");
        assertEquals(0, vm.exit());
        vm = new Vm(FailingPause.class.getName());
        vm.expect("started null");
        vm.send("pause");
        vm.expect("Unrecoverable error in MIDlet.pauseApp() java.lang.RuntimeException: no pause");
        vm.expect("destroyed true");
        assertEquals(0, vm.exit());
    }

    @Test
    public void secondMidletIsRefused() throws Exception {
        Vm vm = new Vm(SecondMidlet.class.getName());
        vm.expect("refused: It's not allowed to create more than one MIDlet.");
        vm.send("destroy");
        assertEquals(0, vm.exit());
    }

    @Test
    public void unkickedWatchdogRestartsTheModule() throws Exception {
        Vm vm = new Vm(UnkickedWatchdog.class.getName());
        vm.expect("watchdog expired");
        // The expired watchdog must end the VM with a nonzero code.
        assertNotEquals(0, vm.exit());
    }
}

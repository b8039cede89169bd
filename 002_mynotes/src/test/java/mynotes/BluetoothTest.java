/*
 * Runs two Bluetooth export scenarios on MicroEmulator phones, in name order. startRadio launches
 * BlueCove's EmuServer in a child JVM through java(), waits until its port accepts connections,
 * then publishes that port as a system property. The first test runs before this JVM is switched
 * to the emulated stack, and only checks that Back leaves an export search. The second test opens
 * Import, starts SendingPhone in another child JVM that is handed the same port, and checks the
 * folder, checklist and long note that arrive. stopPhones destroys both child processes.
 */
package mynotes;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Export from a second phone (SendingPhone, its own JVM) to this one over BlueCove's emulated
 * radio, which runs as a third process.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothTest {
    private static Process radio;
    private static Process sender;

    /**
     * Repeats args after this JVM's own java binary and class path, so the child loads the same
     * classes; java("a", "b") gives a five-element command, 2 + 3. inheritIO sends the child's
     * output to this console.
     */
    private static Process java(String... args) throws Exception {
        String[] command = new String[args.length + 3];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        System.arraycopy(args, 0, command, 3, args.length);
        return new ProcessBuilder(command).inheritIO().start();
    }

    @BeforeClass
    public static void startRadio() throws Exception {
        int port;
        // Port 0 lets the system pick a free port, which is closed again at once so the server can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File properties = Files.createTempFile("emu", ".properties").toFile();
        Files.write(properties.toPath(), "deviceInquiryDuration=2\ndeviceInquiryRandomDelay=false\n".getBytes());
        radio = java("-Djava.rmi.server.hostname=127.0.0.1", "-Dbluecove.emulator.properties=" + properties,
                "com.intel.bluetooth.emu.EmuServer", "--port", String.valueOf(port));
        // Tries every 100 ms; the failure on attempt i == 300, about 30 s in, is rethrown and
        // fails the class.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (i == 300) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        System.setProperty("bluecove.emu.rmiRegistryPort", String.valueOf(port));
    }

    @AfterClass
    public static void stopPhones() {
        // sender stays null if the export test never reached its launch.
        if (sender != null) {
            sender.destroy();
        }
        radio.destroy();
    }

    @Test
    public void backLeavesAnExportWithoutBluetooth() throws Exception {
        Phone.start("memory");
        Phone.list("MyNotes");
        Phone.select("Export");
        Phone.list("Searching");
        Phone.act(Commands.BACK);
        Phone.list(ResourceBundle.getString("sm-title"));
    }

    /**
     * The stack property set here persists for the rest of the JVM, which is why
     * backLeavesAnExportWithoutBluetooth must sort first.
     */
    @Test
    public void exportedNotesArriveOnTheImportingPhone() throws Exception {
        // The emulated radio serves this JVM from here on
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        Phone.start("memory");
        Phone.list("MyNotes");
        Phone.select("Import");
        Phone.list("Waiting for connection...");
        sender = java("-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost",
                "-Dbluecove.emu.rmiRegistryPort=" + System.getProperty("bluecove.emu.rmiRegistryPort"),
                "mynotes.SendingPhone");
        // Phone.list alone gives up after about 10 s, so this loop first allows the transfer up to
        // 1200 × 50 ms, about 60 s.
        for (int i = 0; i < 1200 && !"Completed.".equals(MyNotes.serviceMenu.menu.getList().getTitle()); i++) {
            Thread.sleep(50);
        }
        Phone.list("Completed.");

        MyNotes.menu.activate();
        Phone.list("MyNotes");
        Phone.select("Notes");
        Phone.list("/");
        // The root lists no ".." row, while a folder's first row is "..", as the Letters check
        // shows.
        assertEquals("Groceries,Letters", Phone.rows());
        Phone.select("Groceries");
        Phone.list("Groceries");
        assertEquals("eggs,milk", Phone.rows());
        Phone.act(Commands.BACK);
        Phone.list("/");
        Phone.select("Letters");
        Phone.list("/Letters/");
        assertEquals("..,Anna", Phone.rows());
        Phone.select("Anna");
        Form viewer = (Form) Phone.waitFor(d -> d instanceof Form);
        // The whole 4000-character letter must arrive unchanged.
        assertEquals(SendingPhone.LETTER, ((StringItem) viewer.get(0)).getText());
    }
}

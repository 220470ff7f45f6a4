/*
 * Tests the validator window end to end by starting it through main once and then driving its
 * menus as a user would. click posts a menu click and polls for the dialog it opens, and choose
 * answers a file chooser. validate writes XML to a temporary file, opens it and waits for the
 * frame title to report that file as done before it reads the message text. The frame and message
 * area are static and found once, so every test shares one window and whatever text earlier tests
 * left in it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives the real window, shown as main shows it, through its menus and dialogs (needs a display). */
public class MagValidator3Test {

    private static MagValidator3 frame;
    private static JTextArea messages;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void showWindow() throws Exception {
        // The lookup below goes through invokeAndWait, so it runs on the event thread after
        // anything main has already queued there.
        MagValidator3.main(new String[0]);
        SwingUtilities.invokeAndWait(() -> {
            // If no frame is a MagValidator3, frame stays null and the next line throws.
            for (Frame f : Frame.getFrames()) if (f instanceof MagValidator3) frame = (MagValidator3) f;
            // The message area is found by position, as the view of the scroll pane that is the
            // content pane's first component.
            messages = (JTextArea) ((JScrollPane) frame.getContentPane().getComponent(0)).getViewport().getView();
        });
    }

    /** Clicks the menu item with this text and returns the dialog it opens. */
    private static JDialog click(String text) throws Exception {
        // invokeLater rather than invokeAndWait, since doClick on an item that opens a modal
        // dialog would not return until that dialog closed; the test thread polls for it instead.
        SwingUtilities.invokeLater(() -> {
            for (int m = 0; m < frame.getJMenuBar().getMenuCount(); m++) {
                JMenu menu = frame.getJMenuBar().getMenu(m);
                for (int i = 0; i < menu.getItemCount(); i++) {
                    JMenuItem item = menu.getItem(i);
                    // The null check skips separators, for which getItem returns null; every item
                    // with matching text in every menu is clicked.
                    if (item != null && item.getText().equals(text)) item.doClick();
                }
            }
        });
        // Polls 300 times at 100 ms, about 30 seconds; the first showing JDialog of any kind is
        // returned, so a dialog left open earlier would be taken instead.
        for (int tries = 0; tries < 300; tries++) {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing()) return (JDialog) w;
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog from " + text);
    }

    /** Answers the file dialog that the menu item opens: approves the file, or cancels. */
    private static void choose(String item, File file, boolean approve) throws Exception {
        JFileChooser chooser = (JFileChooser) click(item).getContentPane().getComponent(0);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            // Approving or cancelling closes the chooser's modal dialog and hands control back to
            // the menu action that opened it.
            if (approve) chooser.approveSelection(); else chooser.cancelSelection();
        });
    }

    /** Opens the XML text through the menu item and returns the messages once processing is done. */
    private String validate(String item, String xml) throws Exception {
        // Each call gets a new file with its own path, so the title "Done <path>" can only match
        // this run.
        File file = folder.newFile();
        Files.writeString(file.toPath(), xml);
        choose(item, file, true);
        for (int tries = 0; tries < 300 && !frame.getTitle().equals("Done " + file.getPath()); tries++)
            Thread.sleep(100);
        // After a timeout this fails showing the title actually reached.
        assertEquals("Done " + file.getPath(), frame.getTitle());
        return messages.getText();
    }

    @Test
    public void saveMessagesWritesEachLineAndCancelWritesNothing() throws Exception {
        File saved = new File(folder.getRoot(), "saved.txt");
        // Three lines with no newline after the last; the expected file below ends every line, the
        // last included, with the platform separator.
        SwingUtilities.invokeAndWait(() -> messages.setText("first\nsecond\ntrailing"));
        choose("Save messages", saved, false);
        // An empty task on the event thread runs only after the menu action has finished, so the
        // file check sees its result.
        SwingUtilities.invokeAndWait(() -> { });
        assertFalse(saved.exists());

        choose("Save messages", saved, true);
        String n = System.lineSeparator();
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("first" + n + "second" + n + "trailing" + n, Files.readString(saved.toPath()));
    }

    @Test
    public void aboutShowsTheProgramText() throws Exception {
        JDialog about = click("About");
        JOptionPane pane = (JOptionPane) about.getContentPane().getComponent(0);
        assertEquals("About", about.getTitle());
        assertTrue(pane.getMessage().toString().startsWith("Payroll XML Magnetic Submission Validator 2.0"));
        // Disposed so later calls to click do not find this dialog still showing.
        SwingUtilities.invokeAndWait(about::dispose);
    }

    /** Asserts that the messages list this problem with the source line echoed under it. */
    private static void assertListed(String text, String problem, String line) {
        // The problem text, then the rest of that line, since the dot does not match a newline,
        // then a colon, a newline, eight spaces and the echoed source line.
        assertTrue(text, Pattern.compile(Pattern.quote(problem) + ".*:\n        " + Pattern.quote(line) + "\n").matcher(text).find());
    }

    @Test
    public void openT4ValidatesT4AndT4AReturns() throws Exception {
        String t4 = "<Submission>\n<T619><sbmt_ref_id>A1</sbmt_ref_id></T619>\n<Return><T4>\n"
            + "<T4Slip><sin>123456789</sin><empt_incamt>1000.50</empt_incamt></T4Slip>\n"
            + "<T4Summary><bn>123456789RP0001</bn><tx_yr>2026</tx_yr></T4Summary>\n</T4></Return>\n</Submission>\n";
        assertEquals("Processing complete.  0 errors.", validate("Open T4 or T4a", t4));
        // Every "T4" is replaced, so T4Slip and T4Summary become T4ASlip and T4ASummary as well.
        String t4a = t4.replace("T4", "T4A").replace("empt_incamt", "pens_spran_amt");
        assertEquals("Processing complete.  0 errors.", validate("Open T4 or T4a", t4a));

        String wrong = validate("Open T4 or T4a", t4.replace("123456789<", "12345<").replaceAll("<T4Summary>.*\n", ""));
        assertListed(wrong, "Error line 4: cvc-pattern-valid", "<T4Slip><sin>12345</sin><empt_incamt>1000.50</empt_incamt></T4Slip>");
        assertListed(wrong, "Error line 5: cvc-complex-type.2.4.b", "</T4></Return>");
        // The total of 3 includes one more message than the two checked above.
        assertTrue(wrong, wrong.endsWith("Processing complete.  3 errors."));

        // A file opened while a long one is still being parsed is listed alone, with its own count.
        File slow = folder.newFile();
        // Puts 5000 extra slips before the real one; the file is opened without waiting, and the
        // next validate must list only its own result.
        Files.writeString(slow.toPath(), t4.replace("<T4Slip>", "<T4Slip><sin>1</sin><empt_incamt>1</empt_incamt></T4Slip>\n".repeat(5000) + "<T4Slip>"));
        choose("Open T4 or T4a", slow, true);
        assertEquals("Processing complete.  0 errors.", validate("Open T4 or T4a", t4));
    }

    @Test
    public void openRLValidatesSlipsAndStopsOnMalformedFile() throws Exception {
        String rl = "<Transmission>\n<P><Annee>2026</Annee><No>NP123456</No></P>\n<Groupe01>\n"
            + "<R><NAS>123456789</NAS><A_RevenuEmploi>100.00</A_RevenuEmploi></R>\n"
            + "<R><NAS>987654321</NAS><A_RevenuEmploi>5.5</A_RevenuEmploi></R>\n</Groupe01>\n</Transmission>\n";
        assertEquals("Processing complete.  0 errors.", validate("Open RL", rl));

        String wrong = validate("Open RL", rl.replace("987654321", "98765"));
        assertListed(wrong, "Error line 5: cvc-pattern-valid", "<R><NAS>98765</NAS><A_RevenuEmploi>5.5</A_RevenuEmploi></R>");
        assertTrue(wrong, wrong.endsWith("Processing complete.  2 errors."));

        String malformed = validate("Open RL", rl.replace("</Groupe01>", ""));
        assertListed(malformed, "Fatal Error line 7: ", "</Transmission>");
        // "Failed" runs straight into "Error processing file: ", and the fatal error gives no
        // completion line.
        assertTrue(malformed, malformed.contains("FailedError processing file: "));
        assertFalse(malformed, malformed.contains("Processing complete."));
    }

    @Test
    public void openROEValidatesRecords() throws Exception {
        String roe = "<ROEHEADER FileVersion=\"W-2.0\">\n"
            + "<ROE><B5>123456789RP0001</B5><B8>123456789</B8><B10>2026-01-05</B10><B11>2026-06-30</B11></ROE>\n"
            + "<ROE><B5>987654321RP0002</B5><B8>987654321</B8><B10>2025-03-01</B10><B11>2026-02-27</B11></ROE>\n"
            + "</ROEHEADER>\n";
        assertEquals("Processing complete.  0 errors.", validate("Open ROE", roe));

        String wrong = validate("Open ROE", roe.replace(" FileVersion=\"W-2.0\"", "").replace("2026-01-05", "2026-13-05"));
        assertListed(wrong, "Error line 1: cvc-complex-type.4", "<ROEHEADER>");
        assertListed(wrong, "Error line 2: cvc-datatype-valid", "<ROE><B5>123456789RP0001</B5><B8>123456789</B8><B10>2026-13-05</B10><B11>2026-06-30</B11></ROE>");
        assertTrue(wrong, wrong.endsWith("Processing complete.  3 errors."));
    }
}

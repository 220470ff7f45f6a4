import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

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
        MagValidator3.main(new String[0]);
        SwingUtilities.invokeAndWait(() -> {
            for (Frame f : Frame.getFrames()) if (f instanceof MagValidator3) frame = (MagValidator3) f;
            messages = (JTextArea) ((JScrollPane) frame.getContentPane().getComponent(0)).getViewport().getView();
        });
    }

    /** Clicks the menu item with this text and returns the dialog it opens. */
    private static JDialog click(String text) throws Exception {
        SwingUtilities.invokeLater(() -> {
            for (int m = 0; m < frame.getJMenuBar().getMenuCount(); m++) {
                JMenu menu = frame.getJMenuBar().getMenu(m);
                for (int i = 0; i < menu.getItemCount(); i++) {
                    JMenuItem item = menu.getItem(i);
                    if (item != null && item.getText().equals(text)) item.doClick();
                }
            }
        });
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
            if (approve) chooser.approveSelection(); else chooser.cancelSelection();
        });
    }

    @Test
    public void saveMessagesWritesEachLineAndCancelWritesNothing() throws Exception {
        File saved = new File(folder.getRoot(), "saved.txt");
        SwingUtilities.invokeAndWait(() -> messages.setText("first\nsecond\ntrailing"));
        choose("Save messages", saved, false);
        SwingUtilities.invokeAndWait(() -> { });
        assertFalse(saved.exists());

        choose("Save messages", saved, true);
        String n = System.lineSeparator();
        for (int tries = 0; tries < 100 && !saved.exists(); tries++) Thread.sleep(100);
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("first" + n + "second" + n + "trailing" + n, Files.readString(saved.toPath()));
    }

    @Test
    public void aboutShowsTheProgramText() throws Exception {
        JDialog about = click("About");
        JOptionPane pane = (JOptionPane) about.getContentPane().getComponent(0);
        assertEquals("About", about.getTitle());
        assertTrue(pane.getMessage().toString().startsWith("Payroll XML Magnetic Submission Validator 2.0"));
        SwingUtilities.invokeAndWait(about::dispose);
    }
}

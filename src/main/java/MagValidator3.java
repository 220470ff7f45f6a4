/*
 * Shows a window whose File menu offers three schema families (T4, RL, ROE). Each choice builds a
 * new validating DOM AS builder loaded with that schema, then asks for an XML file to check. The
 * chosen file is read into memory line by line and parsed on a background thread. Each warning or
 * error the parser reports comes back through handleError, which appends it with the matching
 * source line to the text area and counts it. processXML and configureParser lock on the frame, so
 * a parse and a schema reload never overlap, and the messages can be saved to a text file.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import org.apache.xerces.dom.ASDOMImplementationImpl;
import org.apache.xerces.dom3.as.ASModel;
import org.apache.xerces.dom3.as.DOMASBuilder;
import org.apache.xerces.dom3.as.DOMImplementationAS;
import org.apache.xerces.xni.grammars.XMLGrammarPool;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;

/**
 * Swing tool that validates payroll XML submissions against an XML schema
 * and lists the reported problems together with the offending source lines.
*/
public class MagValidator3 extends JFrame implements DOMErrorHandler {

    /**
     * Identifiers set on the builder's DOMConfiguration in configureParser; the grammar pool one
     * is only read back to reach the pool.
     */
    protected static final String NAMESPACES_FEATURE_ID = "http://xml.org/sax/features/namespaces";
    protected static final String VALIDATION_FEATURE_ID = "http://xml.org/sax/features/validation";
    protected static final String SCHEMA_VALIDATION_FEATURE_ID = "http://apache.org/xml/features/validation/schema";
    protected static final String SCHEMA_FULL_CHECKING_FEATURE_ID = "http://apache.org/xml/features/validation/schema-full-checking";
    protected static final String EXTERNAL_GENERAL_ENTITIES_FEATURE_ID = "http://xml.org/sax/features/external-general-entities";
    protected static final String EXTERNAL_PARAMETER_ENTITIES_FEATURE_ID = "http://xml.org/sax/features/external-parameter-entities";
    protected static final String GRAMMAR_POOL_PROPERTY_ID = "http://apache.org/xml/properties/internal/grammar-pool";

    /**
     * Output area that the menu actions, processXML and handleError all append to; it is null
     * until buildGUI runs.
     */
    private JTextArea messages;
    private Vector lines;

    /**
     * Builder stored by the last configureParser call and read by processXML; it is null until one
     * of the open menu items has run.
     */
    private DOMASBuilder parser;
    /**
     * File picked in openFile; the parse thread reads its path from this field.
     */
    private File file;

    /**
     * Reset at the start of each parse and raised once per reported problem of any severity,
     * warnings included.
     */
    private int errorCount;

    protected static final boolean DEFAULT_SCHEMA_FULL_CHECKING = false;

    /**
     * Builds the menus, the text area and the close handler, then packs the frame; main calls it
     * before showing the window.
     */
    public void buildGUI() {
        // create menu items that will be used in the menu
        JMenuItem openMenuItem = new JMenuItem("Open T4 or T4a");
        openMenuItem.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    messages.setText("Loading, please wait. This may take up to a minute");
                    // Paints the text right away, because configureParser blocks the event thread
                    // and a plain setText would not appear until it returns.
                    messages.update(messages.getGraphics());
                    // The schema is loaded before openFile, so the file picked next is parsed
                    // against it.
                    configureParser("T4");
					messages.setText("Loading Complete");
                    // Returns as soon as the parse thread starts; results arrive in the text area
                    // later.
                    openFile();

                }
            });
        
        // Same sequence as the T4 item, with the RL schema.
        JMenuItem openRLMenuItem = new JMenuItem("Open RL");
        openRLMenuItem.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    messages.setText("Loading, please wait. This may take up to a minute.");
                    messages.update(messages.getGraphics());
					configureParser("RL");
					messages.setText("Loading Complete");
                    openFile();

                }
            });
        
        // Same sequence as the T4 item, with the ROE schema.
        JMenuItem openROEMenuItem = new JMenuItem("Open ROE");
        openROEMenuItem.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    messages.setText("Loading, please wait. This may take up to a minute.");
                    messages.update(messages.getGraphics());
					configureParser("ROE");
					messages.setText("Loading Complete");
                    openFile();

                }
            });

        JMenuItem saveMenuItem = new JMenuItem("Save messages");
        saveMenuItem.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    saveMessages();
                }
            });

        JMenuItem exitMenuItem = new JMenuItem("Exit");
        exitMenuItem.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    exitApplication();
                }
            });

        // create File menu
        JMenu fileMenu = new JMenu("File");
        fileMenu.add(openMenuItem);
        fileMenu.add(openRLMenuItem);
        fileMenu.add(openROEMenuItem);
        fileMenu.add(saveMenuItem);
        fileMenu.addSeparator();
        fileMenu.add(exitMenuItem);

        // create Help menu
        JMenuItem aboutMenuItem = new JMenuItem("About");
        aboutMenuItem.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    showAbout();
                }
            });

        JMenu helpMenu = new JMenu("Help");
        helpMenu.add(aboutMenuItem);

        // create menu bar and add menus
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(fileMenu);
        menuBar.add(helpMenu);
        setJMenuBar(menuBar);

        // add a text area that displays the results
        messages = new JTextArea();
        // The preferred size that pack uses at the end of buildGUI comes from these rows and
        // columns.
        messages.setRows(20);
        messages.setColumns(80);
        messages.setEditable(false);
        JScrollPane sp = new JScrollPane(messages);
        sp.setBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(6,6,6,6),
                BorderFactory.createEtchedBorder()));
        getContentPane().add(sp);

        // add window-closing listener
        addWindowListener(new WindowAdapter() {
            // Closing the window ends the process just as the Exit item does.
            public void windowClosing(WindowEvent e) {
                exitApplication();
            }
        });

        // finish building user interface
        pack();
    }

    /**
     * Ends the JVM with status 0 at once, even while a parse is running.
     */
    private void exitApplication() {
        System.exit(0);
    }

    private void openFile() {
        JFileChooser chooser = new JFileChooser();
        // Cancelling the dialog leaves the field and the messages unchanged and starts no parse.
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        file = chooser.getSelectedFile();
        // The parse runs off the event thread so the window stays responsive while messages stream
        // in; a second open waits inside processXML until the first parse finishes.
        new Thread() {
            public void run() {
                setTitle("Processing " + file.getPath());
                // Clears the previous run's messages before this run appends its own.
                messages.setText("");
                processXML(file.getPath());
                setTitle("Done " + file.getPath());
            }
        }.start();
    }

    private void saveMessages() {
        JFileChooser chooser = new JFileChooser();
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File file = chooser.getSelectedFile();

        try {
            PrintWriter writer = new PrintWriter(new FileWriter(file));
            String s = messages.getText();
            int start = 0;
            // Splits the text on "\n" and writes each piece with println, so line ends become the
            // platform separator.
            while (start < s.length()) {
                int idx = s.indexOf("\n", start);
                if (idx == -1) break;
                writer.println(s.substring(start, idx));
                start = idx+1;
            }
            // Writes text after the last newline, such as the "Processing complete.  3 errors."
            // line, which is appended with no trailing newline.
            if (start < s.length()) writer.println(s.substring(start));
            writer.close();
            // PrintWriter keeps write errors to itself; report them so a failed save is not taken for done.
            if (writer.checkError()) throw new IOException("Error writing file");
        }
        catch(IOException e) {
            // Also reached when FileWriter cannot create or open the chosen file.
            JOptionPane.showMessageDialog(this, "Cannot save file "+file.getPath()+":\n"+e.getMessage());
        }
    }

    private void showAbout() {
        JOptionPane.showMessageDialog(this, 
            "Payroll XML Magnetic Submission Validator 2.0\nThis program uses the Xerces-J 2 XML libraries\nprovided by the Apache XML project: xml.apache.org",
            "About",
            JOptionPane.INFORMATION_MESSAGE);
    }

    // Synchronized with configureParser: one parse at a time owns the lines, the error count and the parser.
    private synchronized void processXML(String fileName) {
        // The count covers only the file about to be parsed.
        errorCount = 0;

        // open file and load lines
        try {
            // Lines are loaded before parsing because handleError reads them during parseURI; on
            // failure the parse is skipped and the text area stays empty.
            lines = loadFile(fileName);
        }
        catch(IOException e) {
            JOptionPane.showMessageDialog(this, "Cannot open file "+fileName+":\n"+e.getMessage(), "Open file", JOptionPane.ERROR_MESSAGE);
            return;
        }
        try {
            // Validation problems reach handleError synchronously during this call, raising
            // errorCount before the summary below.
            parser.parseURI(fileName);
        }
        catch(Exception e) {
            // If parsing throws, the summary line with the count is not written.
            messages.append("Failed"); 
			messages.append("Error processing file: "+e.getMessage());
            return;
        }
        // The count includes warnings and fatal errors as well as errors.
        messages.append("Processing complete.  "+errorCount+" errors.");
    }

    /**
     * Builds a fresh builder on each menu choice and stores it in the field that processXML reads,
     * so the schema picked last governs the next parse. It runs on the event thread, so the window
     * is blocked while the schema loads, and first while a parse still running finishes.
     */
    private synchronized DOMASBuilder configureParser(String type) {
        // Get DOM implementation with abstract schema support
        DOMImplementationAS domImpl =
                (DOMImplementationAS) ASDOMImplementationImpl.getDOMImplementation();

        // Create DOM AS builder
        DOMASBuilder parser = domImpl.createDOMASBuilder();
        DOMConfiguration config = parser.getDomConfig();
        // Every builder shares one grammar pool, and the schemas have no target namespace: empty it,
        // or the schema loaded first would stand in for the one picked now.
        ((XMLGrammarPool) config.getParameter(GRAMMAR_POOL_PROPERTY_ID)).clear();

		// Set error handler
		config.setParameter("error-handler", this);

		// Set validation feature
		config.setParameter(NAMESPACES_FEATURE_ID, Boolean.TRUE);
		config.setParameter( VALIDATION_FEATURE_ID, Boolean.TRUE);

        config.setParameter(SCHEMA_VALIDATION_FEATURE_ID, Boolean.TRUE);
        // Set schema full checking

        config.setParameter(SCHEMA_FULL_CHECKING_FEATURE_ID, Boolean.TRUE);

        // Do not resolve external entities referenced by the documents
        config.setParameter(EXTERNAL_GENERAL_ENTITIES_FEATURE_ID, Boolean.FALSE);
        config.setParameter(EXTERNAL_PARAMETER_ENTITIES_FEATURE_ID, Boolean.FALSE);

        try {
            ASModel asmodel=null;

            // Only the strings "T4", "RL" and "ROE" are passed by the menu items; the relative
            // schema paths are resolved against the process's working directory.
            if (type.equals("T4")) {
                asmodel = parser.parseASURI("xsd/layout.xsd");
            } else if (type.equals("RL")) {
                asmodel = parser.parseASURI("rlxsd/Transmission.xsd");
            } else if (type.equals("ROE")) {
                asmodel = parser.parseASURI("roexsd/PayrollExtractXmlV2.xsd");
            }
            // Attaching the grammar makes later parseURI calls on this builder validate against
            // it.
            parser.setAbstractSchema(asmodel);

            System.out.println("Loaded Parser");
        }
        catch (Exception e)
        {
            // Any failure to load the schema prints the trace and ends the program with status 1,
            // so the field is never set to a builder that lacks its schema.
            e.printStackTrace();
            System.exit(1);
        }
        // Stored only after the schema loaded; processXML reads this field under the same lock.
        this.parser = parser;
        return parser;
    }

    /**
     * Reads with the platform default charset; the finally block closes the reader even when a
     * read fails part way.
     */
    private Vector loadFile(String fileName) throws IOException {
        Vector lines = new Vector();
        BufferedReader reader = new BufferedReader(new FileReader(fileName));
        try {
            String s;
            while ((s = reader.readLine()) != null) lines.add(s);
        } finally {
            reader.close();
        }
        return lines;
    }

    public static void main(String[] args) {
        // set look and feel to system defaults
        try {
            // A failure here is ignored and the default look and feel stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) { }

        // buildGUI must run before show so the menus and text area exist when the window appears.
        MagValidator3 p = new MagValidator3();
        p.buildGUI();
        p.show();
    }

    //
    // DOMErrorHandler methods
    //

    public boolean handleError(DOMError error) {
        // Writes the location and message to standard error, then the labelled message and source
        // line to the text area.
        short severity = error.getSeverity();
        String type = "Warning";
        System.err.print('[');
        switch (severity) {
            // Any unknown severity falls through to the warning label.
            default:
            case DOMError.SEVERITY_WARNING: {
                type = "Warning";
                break;
            }
            case DOMError.SEVERITY_ERROR: {
                type = "Error";
                break;
            }
            case DOMError.SEVERITY_FATAL_ERROR: {
                type = "Fatal Error";
                break;
            }
        }
        System.err.print("] ");
        String systemId = error.getLocation().getUri();
        if (systemId != null) {
            // Keeps only the last path segment, so a URI ending in "/in/t4.xml" prints as
            // "t4.xml".
            int index = systemId.lastIndexOf('/');
            if (index != -1) {
                systemId = systemId.substring(index + 1);
            }
            System.err.print(systemId);
        }
        System.err.print(':');
        System.err.print(error.getLocation().getLineNumber());
        System.err.print(':');
        System.err.print(error.getLocation().getColumnNumber());
        System.err.print(": ");
        System.err.print(error.getMessage());
        System.err.println();
        System.err.flush();

        int lineNumber = error.getLocation().getLineNumber();
        messages.append(type+" line "+lineNumber+": "+error.getMessage()+":\n");
        if (lineNumber > 0 && lineNumber <= lines.size()) 
            messages.append("        "+lines.elementAt(lineNumber-1)+"\n");
        // Counted whatever its severity, so warnings raise the total shown at the end.
        errorCount++;

        // Returning true for warnings and errors lets parsing continue and collect further
        // problems; false for a fatal error tells the parser to stop.
        return severity != DOMError.SEVERITY_FATAL_ERROR;
    } // handleError(DOMError):boolean
}

/*
 * Builds the single Swing window of a desktop tool that configures an ultrasonic sensor board over
 * a serial link, and routes every button press through one action handler. The constructor sets up
 * logging, lays out the panels, fills the combo boxes and registers this object as listener;
 * getInstance then attaches a SerialHandler for the link and a BoardState that holds the parameter
 * set. Writing copies the form into the BoardState, sends, then polls for an acknowledgement;
 * reading requests the configuration, polls, then copies the BoardState back into the form. The
 * public update and onConnected/onDisconnected methods let other code push new sensor values and
 * link state into the window.
 */
package de.elrifen.usboard.gui;

import de.elrifen.usboard.comm.BaudRate;
import de.elrifen.usboard.comm.CommException;
import de.elrifen.usboard.comm.ControlMode;
import de.elrifen.usboard.comm.OperationMode;
import de.elrifen.usboard.comm.SerialHandler;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeoutException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;

import de.elrifen.usboard.info.UsBoardInfo;
import de.elrifen.usboard.model.BoardState;
import de.elrifen.usboard.xml.XmlException;
import de.elrifen.usboard.xml.XmlSettings;
import de.elrifen.utils.ExtensionFileFilter;
import de.elrifen.utils.LogLevel;
import de.elrifen.utils.LogWindowHandler;

public class BoardEvents implements ActionListener {
	
	/* Common objects */
	
	private static final Color colorRed    = Color.RED;
	private static final Color colorYellow = Color.YELLOW;
	private static final Color colorGreen  = Color.GREEN;
	
	/**
	 * Shared by every GridBagConstraints below: paddingInsets puts a 2-pixel gap around widgets,
	 * and noInsets lets nested container panels touch their parent's edges.
	 */
	private static final Insets paddingInsets = new Insets(2,2,2,2);
	private static final Insets noInsets = new Insets(0,0,0,0);
	
	private static final int defaultValue = 3;
	
	/**
	 * Holds the one instance created lazily by getInstance; it stays null until the first call has
	 * finished building both the window and the models.
	 */
	private static BoardEvents instance;
	
	/**
	 * Each label is both the button text and, because no button sets its own action command, the
	 * string actionPerformed compares against, so changing a label changes the dispatch as well.
	 */
	private static final String SAVE_LABEL		= "Save to File";
	private static final String CONNECT_LABEL	= "Connect";
	private static final String DISCONNECT_LABEL= "Disconnect";
	private static final String LOAD_LABEL		= "Load from File";
	private static final String READ_BOARD_LABEL= "Read from Board";
	private static final String SHOW_LABEL		= "Show";
	private static final String HIDE_LABEL		= "Hide";
	private static final String WRITE_BOARD_LABEL="Write to Board";
	private static final String WRITE_EEPROM_LABEL="Write to EEPROM";
	private static final String REQUEST_LABEL   = "Request";
	/**
	 * The surrounding spaces keep this distinct from REQUEST_LABEL: equalsIgnoreCase does not
	 * trim, so " Request " never matches "Request" and the sensor and analog request buttons reach
	 * different branches.
	 */
	private static final String SENSOR_REQUEST_LABEL = " Request ";
	
	public int activeIndex;
	
	/* Sensor Data display -------------- */
	
	public JProgressBar[] analogBars = new JProgressBar[BoardState.ANALOG_CHANNELS];
	/**
	 * One bar per ultrasonic sensor, range 0 to 255; updateSensorBars sets the value, the text and
	 * a red, yellow or green foreground.
	 */
	public JProgressBar[] sensorBars = new JProgressBar[BoardState.SENSOR_COUNT];
	
	
	
	/* Entry fields and checkboxes ------- */
	
	public JCheckBox       extendedCheckBox  = new JCheckBox();
	/**
	 * Index i mirrors bit i of the BoardState sensor mask, both when the form is filled and when
	 * it is read back.
	 */
	public JCheckBox[]     sensorEnabledBoxes= new JCheckBox[BoardState.SENSOR_COUNT];
	public JFrame          frame        = new JFrame();
	/* Options */
	public JComboBox<BaudRate> transferRateCombo = new JComboBox<>();
	public JComboBox<String> portCombo = new JComboBox<>();
	public JComboBox<ControlMode> intervalCombo=new JComboBox<>();
	public JComboBox<OperationMode>transmissionModeCombo=new JComboBox<>();
	public JComboBox<LogLevel> logLevelCombo = new JComboBox<LogLevel>();
	/* Text fields */	
	public JTextField[] alarmFields = new JTextField[BoardState.SENSOR_COUNT];
	/**
	 * Shows the value of getDateString after a read; it is not editable, so applyFormToModel never
	 * reads it.
	 */
	public JTextField    boardIdField = new JTextField("0",10);
	public JTextField      canIdField = new JTextField("0", 6);
	/**
	 * Warn and alarm fields are plain text, so any non-numeric entry only surfaces as a
	 * NumberFormatException when the form is applied to the model.
	 */
	public JTextField[] warnFields = new JTextField[BoardState.SENSOR_COUNT];
	
	/**
	 * Shared by Save and Load so both dialogs open in the last folder used; it is final and
	 * therefore assigned exactly once in the constructor.
	 */
	private final JFileChooser fileChooser;
	
	
	/* Buttons ----------------- */
	
	private JButton  connectButton = new JButton(CONNECT_LABEL);
	private JButton  disconnectButton = new JButton(DISCONNECT_LABEL);
	private JButton  loadButton     = new JButton(LOAD_LABEL);
	private JButton  readBoardButton= new JButton(READ_BOARD_LABEL);
	private JButton	 showButton		= new JButton(SHOW_LABEL);
	private JButton  saveButton     = new JButton(SAVE_LABEL);
	private JButton  writeBoardButton= new JButton(WRITE_BOARD_LABEL);
	private JButton  writeEepromButton=new JButton(WRITE_EEPROM_LABEL);
	
	/* Labels ------------------ */
	
	private JLabel  alarmHeaderLeft = new JLabel("Alarm [cm]");
	private JLabel  alarmHeaderRight= new JLabel("Alarm [cm]");
	private JLabel  baudrateLabel= new JLabel("Baudrate: ");
	private JLabel  idLabel      = new JLabel("ID: ");
	private JLabel  distanceHeaderLeft = new JLabel("Distance [cm]");
	private JLabel  distanceHeaderRight= new JLabel("Distance [cm]");
	private JLabel  intervalLabel= new JLabel("Interval: ");
	private JLabel  sendOnLabel  = new JLabel("Send on: ");
	private JButton analogRequestButton 	= new JButton(REQUEST_LABEL);
	private JLabel[] analogLabels			= new JLabel[BoardState.ANALOG_CHANNELS];
	private JLabel[] sensorLabels           = new JLabel[BoardState.SENSOR_COUNT];
	private JButton  sensorRequestButton	= new JButton(SENSOR_REQUEST_LABEL);
	private JLabel warnHeaderLeft = new JLabel("Warn [cm]");
	private JLabel warnHeaderRight= new JLabel("Warn [cm]");
	

	/* Panels ----------- */
	private JPanel       boardIdPanel           = new JPanel();
	private JPanel 	     buttonsPanel            = new JPanel();
	private JPanel       canPanel               = new JPanel();
	private JPanel       logPanel               = new JPanel();
	private JPanel       leftContainer          = new JPanel();
	private JPanel       parameterPanel         = new JPanel();
	private JPanel 	     rightContainer         = new JPanel();
	private JPanel       transmissionPanel        = new JPanel();
	private JPanel       communicationPanel   = new JPanel();
	private JPanel       sensorContainer             = new JPanel();
	private JPanel       analogDataPanel              = new JPanel();
	private JPanel       sensorDataPanel                = new JPanel();
	
	
	/**
	 * Created in initModels after the constructor returns, so it is null while the window is being
	 * built and shown.
	 */
	private BoardState boardModel;
	
	/**
	 * Package-private and, like boardModel, assigned only in initModels; every branch of
	 * actionPerformed that talks to the board calls it directly.
	 */
	SerialHandler boardConnection;
	
	/**
	 * Named logger shared by this class; the constructor attaches a rotating file handler and the
	 * log window handler to it.
	 */
	static final Logger logger = Logger.getLogger("USBoardGUILog");
	
	/**
	 * Stays null if creating the file handler throws, because the log window is fetched and
	 * attached later inside the same try block.
	 */
	private LogWindowHandler logWindow = null;
	
	private JLabel levelLabel=new JLabel("Level:");
	
	/**
	 * Private so that getInstance is the only way in; it must run before initModels because the
	 * models are created only afterwards.
	 */
	private BoardEvents () {
		
		/* Init Logger ----------------- */
		
		final File logDir = new File("log");
		// The FileHandler below writes into ./log, so the folder must exist first; a failed mkdir
		// only prints a message, and the FileHandler constructor then fails and is caught below.
		if (!logDir.exists()) {
			if(logDir.mkdir())
				System.out.println("New logging directory created. ");
			else
				System.out.println("Error creating logging directory. ");
		}
		
		try {
			// Rotates over 10 files of at most 1,000,000 bytes each and appends to existing ones
			// (last argument true) instead of truncating them on each start.
			final FileHandler handler = new FileHandler("./log/USBoardGUI.log", 1000000, 10, true);
			handler.setFormatter(new SimpleFormatter());
			logger.addHandler(handler);
			// The level starts at SEVERE, so records below that level, such as the INFO records in
			// actionPerformed, are dropped by the logger unless the level is raised later.
			logger.setLevel(Level.SEVERE);
			logWindow = LogWindowHandler.getInstance();
			logger.addHandler(logWindow);
			logger.log(Level.WARNING, "*** Elrifen USBOARDGUI start ***");
		} catch (final Exception ex) {
			System.out.println("Error creating log file ");
			ex.printStackTrace();
		}
		
		/* Let's make a GUI: GUIL-tine ---------------- */
		
		frame.setLocale(Locale.ENGLISH);
		frame.setTitle(UsBoardInfo.getInstance().getTitle());
		
		// Loaded through the class loader, so the path is resolved against the classpath root and
		// not the working directory.
		final ImageIcon icon = new ImageIcon(this.getClass().getClassLoader().getResource("res/images/Icon.png"));
		frame.setIconImage(icon.getImage());
		
		frame.setBackground(Color.white);
		// Closing the window is handled by WindowCloseListener, which gets this instance.
		frame.addWindowListener(new WindowCloseListener(this));
		
		JOptionPane.setDefaultLocale(Locale.ENGLISH);
		fileChooser = new JFileChooser();
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setCurrentDirectory(new File("."));
		// Save and Load dialogs show only files, start in the working directory and filter on the
		// .xml extension.
		fileChooser.setFileFilter(new ExtensionFileFilter(".xml", "XML Files"));
		
		final JPanel mainContainer = new JPanel();
		mainContainer.setLayout(new GridBagLayout());
		
		// Two columns with horizontal weights 0.2 and 0.8, so when the layout has extra width the
		// sensor side takes four times as much of it as the settings side.
		mainContainer.add(leftContainer  , new GridBagConstraints(0,0,1,1,0.2,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH,noInsets,0,0));
		mainContainer.add(rightContainer, new GridBagConstraints(1,0,1,1,0.8,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH,noInsets,0,0));
		
		frame.setContentPane(mainContainer);
		
		/* Basic components first ----------- */
		
		for (int sensor = 0; sensor < BoardState.SENSOR_COUNT; ++sensor) {
			sensorBars[sensor] = new JProgressBar(0,255);
			sensorBars[sensor].setStringPainted(true);
			sensorBars[sensor].setBackground(Color.WHITE);
			sensorLabels[sensor]=new JLabel("Sensor "+String.valueOf(sensor+1));
			sensorEnabledBoxes[sensor] = new JCheckBox();
			sensorEnabledBoxes[sensor].setSelected(true);
			warnFields[sensor] = new JTextField("0", 5);
			alarmFields[sensor]= new JTextField("0", 5);
			warnFields[sensor].setHorizontalAlignment(JTextField.RIGHT);
			alarmFields[sensor].setHorizontalAlignment(JTextField.RIGHT);
		}
		
		// Analog labels are numbered from 1 for display while the arrays stay 0-based.
		for (int analog = 0; analog < BoardState.ANALOG_CHANNELS; ++analog) {
			analogBars[analog] = new JProgressBar(0, 255);
			analogBars[analog].setStringPainted(true);
			analogLabels[analog] = new JLabel(String.valueOf(analog+1));
		}
		
		/* GUI configuration Tables -------------- */
		
		/* First Parent Panels */
		
		leftContainer.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
		leftContainer.setLayout(new GridBagLayout());
		// Four panels are stacked in rows 0 to 3; the ID row gets weight 0.1 and the other three
		// 0.3 each, so extra height goes mostly to the lower three.
		leftContainer.add(boardIdPanel	  , new GridBagConstraints(0,0,1,1,1,0.1,GridBagConstraints.CENTER,GridBagConstraints.BOTH,noInsets,0,0));
		leftContainer.add(communicationPanel, new GridBagConstraints(0,1,1,1,1,0.3,GridBagConstraints.CENTER,GridBagConstraints.BOTH,noInsets,0,0));
		leftContainer.add(canPanel           , new GridBagConstraints(0,2,1,1,1,0.3,GridBagConstraints.CENTER,GridBagConstraints.BOTH,noInsets,0,0));
		leftContainer.add(transmissionPanel, new GridBagConstraints(0,3,1,1,1,0.3,GridBagConstraints.CENTER,GridBagConstraints.BOTH,noInsets,0,0));
		
		/* ID Panel */
		{
			boardIdPanel.setBorder(BorderFactory.createTitledBorder("Board ID"));
			boardIdPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
			boardIdPanel.add(boardIdField);
			// The ID field is display-only and is filled only by updateFieldsFromModel.
			boardIdField.setEditable(false);
		}
		
		/* Communications Panel */
		{
			communicationPanel.setBorder(BorderFactory.createTitledBorder("Communication"));
			communicationPanel.setLayout(new GridBagLayout());
			// The port combo spans both columns so it sits centered above the Connect and
			// Disconnect buttons.
			communicationPanel.add(portCombo          , new GridBagConstraints(0, 0,2,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.NONE,paddingInsets,0,0));
			communicationPanel.add(connectButton      , new GridBagConstraints(0, 1,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.NONE,paddingInsets,0,0));
			communicationPanel.add(disconnectButton, new GridBagConstraints(1,1,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.NONE,paddingInsets,0,0));
		}
		
		/* CAN-Panel */
		{
			canPanel.setBorder(BorderFactory.createTitledBorder("CAN"));
			canPanel.setLayout (new GridBagLayout());
			
			final JPanel frameIDPanel = new JPanel(new GridBagLayout());
			extendedCheckBox.setText("Extended");
			frameIDPanel.add(extendedCheckBox, new GridBagConstraints(0,0,1,1,0.6,1,GridBagConstraints.LINE_START,GridBagConstraints.NONE,paddingInsets,0,0));
			frameIDPanel.add(idLabel         , new GridBagConstraints(1,0,1,1,0.4,1,GridBagConstraints.LINE_END,GridBagConstraints.NONE,paddingInsets,0,0));
			frameIDPanel.add(canIdField  , new GridBagConstraints(2,0,1,1,0.6,1,GridBagConstraints.LINE_START,GridBagConstraints.NONE,paddingInsets,0,0));
			canPanel.add(frameIDPanel, new GridBagConstraints(0,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH,noInsets,0,0));
			
			final JPanel baudratePanel = new JPanel(new GridBagLayout());
			baudratePanel.add(baudrateLabel , new GridBagConstraints(0,0,1,1,1,1,GridBagConstraints.LINE_END,GridBagConstraints.NONE,paddingInsets,0,0));
			baudratePanel.add(transferRateCombo, new GridBagConstraints(1,0,1,1,1,1,GridBagConstraints.LINE_START,GridBagConstraints.NONE,paddingInsets,0,0));
			canPanel.add(baudratePanel, new GridBagConstraints(0,1,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH,noInsets,0,0));
		}
		
		/* Transmission Panel */
		{
			transmissionPanel.setBorder(BorderFactory.createTitledBorder("Transmission Mode"));
			transmissionPanel.setLayout(new GridBagLayout());
			
			final JPanel sendPanel = new JPanel(new GridBagLayout());
			sendPanel.add(sendOnLabel          , new GridBagConstraints(0, 0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.NONE,paddingInsets,0,0));
			sendPanel.add(transmissionModeCombo, new GridBagConstraints(0, 1,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.NONE,paddingInsets,0,0));
			transmissionPanel.add(sendPanel, new GridBagConstraints(0,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH,noInsets,0,0));
			
			final JPanel intervalPanel = new JPanel(new GridBagLayout());
			intervalPanel.add(intervalLabel, new GridBagConstraints(0,0,1,1,1,1,GridBagConstraints.LINE_END,GridBagConstraints.NONE,paddingInsets,0,0));
			intervalPanel.add(intervalCombo, new GridBagConstraints(1,0,1,1,1,1,GridBagConstraints.LINE_START,GridBagConstraints.NONE,paddingInsets,0,0));
			transmissionPanel.add(intervalPanel, new GridBagConstraints(0,1,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH,noInsets,0,0));
		}
		
		/* Right Container Panel */
		{
			rightContainer.setLayout(new GridBagLayout());
			rightContainer.add(sensorContainer   , new GridBagConstraints(0,0,1,1,  1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH,noInsets,0,0));
			rightContainer.add(buttonsPanel, new GridBagConstraints(0,1,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH,noInsets,0,0));
		}

		sensorContainer.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
		sensorContainer.setLayout(new GridBagLayout());
		// The sensor grid gets vertical weight 1 and the analog strip 0.5, so extra height is
		// split two to one.
		sensorContainer.add(sensorDataPanel ,   new GridBagConstraints(0,0,1,1,  1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH,noInsets,0,0));
		sensorContainer.add(analogDataPanel, new GridBagConstraints(0,1,1,1,1,0.5,GridBagConstraints.CENTER,GridBagConstraints.BOTH,noInsets,0,0));
		
		/* Sensor Data Panel */
		{
			sensorDataPanel.setBorder( BorderFactory.createTitledBorder("Sensor Data") );
			sensorDataPanel.setLayout(new GridBagLayout());
			
			/* Header above */
			sensorDataPanel.add(sensorRequestButton  , new GridBagConstraints(0,0,2,1, 1,1,GridBagConstraints.CENTER,GridBagConstraints.NONE,paddingInsets,0,0));
			sensorDataPanel.add(distanceHeaderLeft, new GridBagConstraints(2,0,1,1,  1,1,GridBagConstraints.CENTER,GridBagConstraints.NONE,paddingInsets,0,0));
			sensorDataPanel.add(warnHeaderLeft  , new GridBagConstraints(3,0,1,1,  1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH,paddingInsets,0,0));
			sensorDataPanel.add(alarmHeaderLeft, new GridBagConstraints(4,0,1,1,  1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH,paddingInsets,0,0));
			// An empty panel in column 5 acts as a spacer between the left and right halves of the
			// header row.
			sensorDataPanel.add(new JPanel()     , new GridBagConstraints(5,0,1,1,0.1,0.1,GridBagConstraints.CENTER,GridBagConstraints.BOTH,noInsets,0,0));
			sensorDataPanel.add(distanceHeaderRight , new GridBagConstraints(8,0,1,1,  1,1,GridBagConstraints.CENTER,GridBagConstraints.NONE,noInsets,0,0));
			sensorDataPanel.add(warnHeaderRight , new GridBagConstraints(9,0,1,1,  1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH,paddingInsets,0,0));
			sensorDataPanel.add(alarmHeaderRight, new GridBagConstraints(10,0,1,1,  1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH,paddingInsets,0,0));
			
			/* Body: two columns of eight sensors each */
			final int limit = 8;
			// Row r of the grid shows sensor r in columns 0 to 4 and, when it exists, sensor r + 8
			// in columns 6 to 10; rows start at 3, below the header row 0. With 16 sensors, index
			// 3 puts sensor 4 on the left and sensor 12 on the right of row 6. The left side is
			// filled for every index below 8, so at least eight sensors must exist.
			for(int index = 0; index < limit; index++) {
				
				/* Left Side */
				sensorDataPanel.add(sensorLabels[index], new GridBagConstraints(0,  index + 3, 1, 1, 1, 1, GridBagConstraints.LINE_START, GridBagConstraints.NONE, paddingInsets, 0, 0));
				sensorDataPanel.add(sensorEnabledBoxes[index], new GridBagConstraints(1,  index + 3,1,1, 1, 1,GridBagConstraints.CENTER,GridBagConstraints.NONE,paddingInsets,0,0));
				sensorDataPanel.add(sensorBars[index], new GridBagConstraints(2,  index + 3,1,1,  1,1,GridBagConstraints.CENTER,GridBagConstraints.NONE,paddingInsets,0,0));
				sensorDataPanel.add(warnFields[index], new GridBagConstraints(3, index + 3, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, paddingInsets, 0, 0));
				sensorDataPanel.add(alarmFields[index], new GridBagConstraints(4, index + 3, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, paddingInsets, 0, 0));

				/* Rest from here on --- Right Side */
				if(index + limit < BoardState.SENSOR_COUNT) {
					sensorDataPanel.add(new JPanel()  , new GridBagConstraints(5, index + 3, 1, 1, 0.1, 0.1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,    noInsets, 0, 0));
					sensorDataPanel.add(sensorLabels[index + limit], new GridBagConstraints(6,  index + 3, 1, 1, 1, 1, GridBagConstraints.LINE_START, GridBagConstraints.NONE, paddingInsets, 0, 0));
					sensorDataPanel.add(sensorEnabledBoxes[index + limit], new GridBagConstraints(7,  index + 3, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, paddingInsets, 0, 0));
					sensorDataPanel.add(sensorBars[index + limit],  new GridBagConstraints(8,  index + 3, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, paddingInsets, 0, 0));
					sensorDataPanel.add(warnFields[index + limit], new GridBagConstraints(9, index + 3, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, paddingInsets, 0, 0));
					sensorDataPanel.add(alarmFields[index + limit], new GridBagConstraints(10, index + 3, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, paddingInsets, 0, 0));
				}
			}
		}
		
		/* Analog Data Panel */
		{
			analogDataPanel.setBorder(BorderFactory.createTitledBorder("Analog Data"));
			analogDataPanel.setLayout(new GridBagLayout());
			
			analogDataPanel.add(analogRequestButton, new GridBagConstraints(0,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.NONE,paddingInsets,0,0));
			// Each channel takes two columns after the request button: channel a puts its label at
			// 1 + 2a and its bar at 2 + 2a, so channel 0 uses columns 1 and 2 and channel 1 uses
			// columns 3 and 4.
			for (int analog = 0; analog < BoardState.ANALOG_CHANNELS; ++analog) {
				analogDataPanel.add(analogLabels[analog]  , new GridBagConstraints(1 + analog * 2, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, paddingInsets, 0, 0));
				analogDataPanel.add(analogBars[analog], new GridBagConstraints(2 + analog * 2, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,   paddingInsets, 0, 0));
			}
		}
		
		/* Bottom Panels */
		{
			buttonsPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
			buttonsPanel.setLayout(new GridBagLayout());
			buttonsPanel.add(parameterPanel, new GridBagConstraints(0,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH,noInsets,0,0));
			buttonsPanel.add(logPanel, new GridBagConstraints(1,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH,noInsets,0,0));
			
			logPanel.setBorder(BorderFactory.createTitledBorder("Log"));
			logPanel.setLayout(new GridBagLayout());
			showButton.setPreferredSize(new Dimension(75,25));
			logPanel.add(showButton, new GridBagConstraints(0,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.NONE,paddingInsets,0,0));
			logPanel.add(levelLabel, new GridBagConstraints(1,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.NONE,paddingInsets,0,0));
			logPanel.add(logLevelCombo, new GridBagConstraints(2,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.NONE,paddingInsets,0,0));
			
			parameterPanel.setBorder(BorderFactory.createTitledBorder("Parameter"));
			parameterPanel.setLayout(new GridBagLayout());
			parameterPanel.add(saveButton, new GridBagConstraints(0,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.NONE,paddingInsets,0,0));
			parameterPanel.add(loadButton   , new GridBagConstraints(1,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.NONE,paddingInsets,0,0));
			parameterPanel.add(writeBoardButton, new GridBagConstraints(2,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.NONE,paddingInsets,0,0));
			parameterPanel.add(readBoardButton, new GridBagConstraints(3,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.NONE,paddingInsets,0,0));
			parameterPanel.add(writeEepromButton, new GridBagConstraints(4,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.NONE,paddingInsets,0,0));
		}
		
		/* Init simple elements */
		
		for(final String portName : SerialHandler.getSerialPorts()) {
			portCombo.addItem(portName);
		}
		
		for (final BaudRate rate : BaudRate.getAll()) {
			transferRateCombo.addItem(rate);
		}
		
		for (final OperationMode opMode : OperationMode.getAll()) {
			transmissionModeCombo.addItem(opMode);
		}
		
		for (final ControlMode contMode : ControlMode.getAll()) {
			intervalCombo.addItem(contMode);
		}
		
		for (final LogLevel level : LogLevel.getAll()) {
			logLevelCombo.addItem(level);
		}
		
		{
			/* Use these as listener for any element */
			connectButton.addActionListener(this);
			// One listener serves all ten buttons; actionPerformed tells them apart by the action
			// command, which is the button text.
			disconnectButton.addActionListener(this);
			writeBoardButton.addActionListener(this);
			readBoardButton.addActionListener(this);
			saveButton.addActionListener(this);
			loadButton.addActionListener(this);
			showButton.addActionListener(this);
			writeEepromButton.addActionListener(this);
			sensorRequestButton.addActionListener(this);
			analogRequestButton.addActionListener(this);
			
		}
		{
			// Log level changes go through a separate item listener, not actionPerformed, since
			// combo boxes are not registered above.
			logLevelCombo.addItemListener(new LogLevelListener(this));
		}
		
		/* Disable before connect */
		disconnectButton.setEnabled(false);
		writeBoardButton.setEnabled(false);
		readBoardButton.setEnabled(false);
		writeEepromButton.setEnabled(false);
		sensorRequestButton.setEnabled(false);
		analogRequestButton.setEnabled(false);
		
		// Packing first gives the frame its final size, so setLocationRelativeTo(null) centers it
		// correctly on screen.
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setResizable(false);
		frame.setVisible(true);
	}
	
	/**
	 * Synchronized so that two threads cannot both see null and build two windows; initModels runs
	 * only after the constructor has returned.
	 */
	public static final synchronized BoardEvents getInstance() {
		if(instance == null) {
			instance = new BoardEvents();
			instance.initModels();
		}
		return instance;
	}
	
	@Override
	public void actionPerformed(final ActionEvent event) {
		
		// For buttons the action command defaults to the button text, so the comparisons below go
		// against the label constants.
		final String action = event.getActionCommand();
		logger.log(Level.INFO, "action " + action );
		
		/* ACTION-HANDLING, SIR */
		
		if(action.equalsIgnoreCase (CONNECT_LABEL)) {
			final String portName = (String) portCombo.getSelectedItem();
			if (portName!= null) {
				try {
					// An already open port is closed before connecting again, so pressing Connect
					// twice reopens the selected port instead of failing on a busy link.
					if(boardConnection.isConnected()) {
						logger.log(Level.INFO, "Port already opened. Closing it.");
						boardConnection.disconnect();
					}
					boardConnection.connect(portName);
					boardConnection.requestConnection();
					// After connect and requestConnection succeed, the current parameter set is
					// read right away so the form shows the board's values.
					readFromBoard();
				} catch(final CommException commEx) {
					showErrorDialog(commEx.getMessage(),
							"Error on Connecting");
				}
			} else {
				// A null selection means the port combo is empty, because no serial port was found
				// at start-up.
				showInfoDialog("Please select a port before starting a connection.",
										"No Port selected");
			}
		} else if(action.equalsIgnoreCase(DISCONNECT_LABEL)) {
			try {
				boardConnection.disconnect();
			} catch(final CommException commEx) {
				showErrorDialog(commEx.getMessage(),
						"Error on disconnecting.");
			}
		} else if(action.equalsIgnoreCase (WRITE_BOARD_LABEL)) {
			try {
				// The form is parsed into the model before anything is sent, so a non-numeric
				// field stops the write with a dialog and nothing goes to the board.
				applyFormToModel();
				boardConnection.sendStart();
				frame.getContentPane().setCursor(Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));
				// Polls every 10 ms; the body runs for counter 0 to 300, which is 301 checks and
				// roughly three seconds before the timeout is raised.
				int counter=0;
				do {
					// The early return skips the timeout throw; the cursor is reset on each of the
					// two exits before the dialog or the throw.
					if (boardConnection.isAcknowledged()) {
						frame.getContentPane().setCursor(Cursor.getDefaultCursor());
						showInfoDialog("Parameter set written.", "Info");
						return;
					}
					Thread.sleep(10);
				} while (++counter <= 300);
				frame.getContentPane().setCursor(Cursor.getDefaultCursor());
				throw new TimeoutException("Timeout writing parameter set.");
			} catch(final NumberFormatException numEx) {
				showErrorDialog(numEx.getMessage(), "Invalid input value");
			} catch(final IllegalArgumentException argEx) {
				showErrorDialog(argEx.getMessage(), "Invalid input value");
			} catch(final CommException commEx) {
				showErrorDialog(commEx.getMessage(), "Error on connection");
			} catch(final Exception expt) {
				/* Also catches the TimeoutException thrown above */
				showErrorDialog(expt.getMessage(), "Error");
			}
		} else if(action.equalsIgnoreCase(WRITE_EEPROM_LABEL)) {
			try {
				// Same sequence as Write to Board, but ends with sendStop instead of sendStart and
				// has its own timeout message; it polls the same acknowledgement flag with the
				// same 301 checks of 10 ms.
				applyFormToModel();
				boardConnection.sendStop();
				frame.getContentPane().setCursor(Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));
				int i = 0;
				do {
					if (boardConnection.isAcknowledged()) {
						frame.getContentPane().setCursor(Cursor.getDefaultCursor());
						showInfoDialog("Parameter set written", "Info");
						return;
					}
					Thread.sleep(10);
				} while (++i <= 300);
				frame.getContentPane().setCursor(Cursor.getDefaultCursor());
				throw new TimeoutException("Timeout writing parameter set to EEPROM.");
			} catch(final NumberFormatException numEx) {
				showErrorDialog(numEx.getMessage(), "Invalid input value");
			} catch(final IllegalArgumentException argEx) {
				showErrorDialog(argEx.getMessage(), "Invalid input value");
			} catch(final CommException commEx) {
				showErrorDialog(commEx.getMessage(), "Error on connection");
			} catch(final Exception expt) {
				showErrorDialog(expt.getMessage(), "Error");
			}
		} else if(action.equalsIgnoreCase(SAVE_LABEL)) {
			try {
				final int returnVal = fileChooser.showSaveDialog(frame);
				if(returnVal == JFileChooser.APPROVE_OPTION) {
					// A name without the .xml suffix gets it appended, so "params" is saved as
					// "params.xml"; the check is case-sensitive, so "params.XML" becomes
					// "params.XML.xml".
					File saveFile = new File(fileChooser.getSelectedFile().getAbsolutePath());

					if(!saveFile.getName().endsWith(".xml")) {
						saveFile = new File(saveFile.getAbsolutePath().concat(".xml"));
					}
					
					// The existence check runs on the final name, after the suffix was added, so
					// it guards the file that will actually be written.
					if (saveFile.exists()){
						final int option = JOptionPane.showOptionDialog(
																								frame, "File Already Exists. Overwrite?",
																								"warning", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null);
						/* Only overwrite on explicit confirmation */
						if (option != JOptionPane.YES_OPTION)
							return;
					}
					
					// XmlSettings receives only the path and builds the file content itself; no
					// model object is passed from here.
					XmlSettings.save(saveFile.getAbsolutePath());
					showInfoDialog("Parameter written to file " + saveFile.getName(), "Info");
				}
			} catch(final XmlException xmlEx) {
				showErrorDialog(xmlEx.getMessage(), "XML Error");
			}
		} else if(action.equalsIgnoreCase(LOAD_LABEL)) {
			try {
				if (fileChooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
					final File loadFile = fileChooser.getSelectedFile();
					// The file is loaded through XmlSettings; this branch only reports success and
					// does not itself refresh the form fields.
					XmlSettings.load(loadFile.getPath());
					showInfoDialog("Parameter set "+ loadFile.getName() +" loaded.", "Info");
				}
			} catch(final XmlException xmlEx) {
				showErrorDialog(xmlEx.getMessage(), "XML Error");
			} catch (final Exception ex) {
				showErrorDialog (ex.getMessage(), "Error loading file ");
			}
		} else if(action.equalsIgnoreCase (READ_BOARD_LABEL)) {
			readFromBoard();
		} else if(action.equalsIgnoreCase (SENSOR_REQUEST_LABEL)) {
			try {
				// Triggered by the " Request " button above the sensor grid.
				boardConnection.requestDigital();
				logger.log(Level.INFO, "sending us data request");
			} catch (final CommException commEx) {
				showErrorDialog(commEx.getMessage(), "Error on connection");
			} catch (final Exception expt) {
				showErrorDialog(expt.getMessage(), "Error");
			}
		} else if(action.equalsIgnoreCase (REQUEST_LABEL)) {
			try {
				// Triggered by the "Request" button in the analog strip.
				boardConnection.requestAnalog();
				logger.log(Level.INFO, "sending analog data request");
			} catch (final CommException commEx) {
				showErrorDialog(commEx.getMessage(), "Error on connection");
			} catch(final Exception expt) {
				showErrorDialog(expt.getMessage(), "Error");
			}
		} else if (action.equalsIgnoreCase(SHOW_LABEL)) {
			// Show and Hide share one button: its text is swapped here, so the next click carries
			// the other command and reaches the other branch.
			logWindow.window.setVisible (true);
			this.showButton.setText(HIDE_LABEL);
		} else if (action.equalsIgnoreCase(HIDE_LABEL)) {
			logWindow.window.setVisible (false);
			this.showButton.setText (SHOW_LABEL);
		}
	}

	/**
	 * Shared by the Connect and Read from Board branches; on success it copies the model into the
	 * form. It waits with the same 301 checks of 10 ms as the write branches, so it blocks its
	 * caller for up to about three seconds.
	 */
	private void readFromBoard() {
		try {
			boardConnection.requestConfig();
			frame.getContentPane().setCursor( Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR) );
			int i = 0;
			do {
				if (boardConnection.isConfigured()) {
					frame.getContentPane().setCursor(Cursor.getDefaultCursor());
					updateFieldsFromModel();
					showInfoDialog("Parameter set read", "Info");
					return;
				}
				Thread.sleep(10);
			} while(++i <= 300);
			frame.getContentPane().setCursor(Cursor.getDefaultCursor());
			throw new TimeoutException("Timeout reading parameter set");
		} catch(final CommException commEx) {
			showErrorDialog(commEx.getMessage(), "Error while reading");
		} catch(final InterruptedException ex) {
			// An interrupted wait only prints a stack trace; no dialog is shown in that case.
			ex.printStackTrace();
		} catch(final TimeoutException ex) {
			showErrorDialog(ex.getMessage(), "Timeout");
		}
	}
	
	/**
	 * Each bar gets the raw 0 to 255 value and a percentage text truncated to an integer: 128
	 * gives 128 / 255 * 100 = 50.19, shown as "50%", and 255 shows "100%".
	 */
	public void updateAnalogBars() {
		for (int analog = 0; analog < BoardState.ANALOG_CHANNELS; ++analog) {
			analogBars[analog].setValue(boardModel.getAnalogValue(analog));
			logger.log(Level.FINE, "analog value " + "Sensor " + analog + " : " + boardModel.getAnalogValue(analog));
			final String percent=String.valueOf(
					(int)(boardModel.getAnalogValue(analog)/255.0f*100.0f))+"%";
			analogBars[analog].setString(percent);
		}
	}
	
	/**
	 * Overwrites every editable field with the model's values, so any unsaved edits in the form
	 * are lost.
	 */
	public void updateFieldsFromModel() {
		boardIdField.setText(boardModel.getDateString());
		extendedCheckBox.setSelected(this.boardModel.isExtendedId());
		canIdField.setText(String.valueOf(boardModel.getCanId()));
		transferRateCombo.setSelectedItem(boardModel.getBaudRate());
		transmissionModeCombo.setSelectedItem(boardModel.getSendMode());
		intervalCombo.setSelectedItem(boardModel.getSensorConfig());
		
		final int sensorMask = boardModel.getSensorMask();
		
		for (int sensor = 0; sensor < BoardState.SENSOR_COUNT; ++sensor) {
			// Bit n of the mask selects checkbox n: a mask of 0x5 (binary 101) ticks sensors 1 and
			// 3 and clears all others.
			if (((sensorMask >> sensor) & 0x01) == 1) {
				sensorEnabledBoxes[sensor].setSelected(true);
			} else {
				sensorEnabledBoxes[sensor].setSelected(false);
			}
			// Warn fields show the model's limit and alarm fields its threshold; applyFormToModel
			// writes them back the same way.
			warnFields[sensor].setText (String.valueOf (boardModel.getSensorLimit (sensor)));
			alarmFields[sensor].setText(String.valueOf (boardModel.getSensorThreshold (sensor)));
		}
	}
	
	/**
	 * Both halves use inclusive bounds, 0 to 7 and 8 to 15, so updateLastEightSensors needs at
	 * least 16 entries in sensorBars.
	 */
	public void updateFirstEightSensors() {
		updateSensorBars (0, 7);
	}
	
	public void updateLastEightSensors() {
		updateSensorBars (8, 15);
	}
	
	public void showException(final Exception ex) {
		// The dialog title starts with the exception's fully qualified class name, for example
		// "java.io.IOException Error".
		showErrorDialog(ex.getMessage(), ex.getClass().getName() + " Error");
	}
	
	/**
	 * Enables the board-related buttons and disables Connect; onDisconnected below sets exactly
	 * the opposite state, matching the constructor's initial setup.
	 */
	public void onConnected() {
		logger.log(Level.INFO, "GUI switches to connected.");
		connectButton.setEnabled(false);
		disconnectButton.setEnabled(true);
		readBoardButton.setEnabled(true);
		writeBoardButton.setEnabled(true);
		writeEepromButton.setEnabled(true);
		sensorRequestButton.setEnabled(true);
		analogRequestButton.setEnabled(true);
	}
	
	public void onDisconnected() {
		logger.log(Level.INFO, "GUI switches to diconnected.");
		connectButton.setEnabled(true);
		disconnectButton.setEnabled(false);
		readBoardButton.setEnabled(false);
		writeBoardButton.setEnabled(false);
		writeEepromButton.setEnabled(false);
		sensorRequestButton.setEnabled(false);
		analogRequestButton.setEnabled(false);
	}
	
	/**
	 * Works in two phases: every widget is read and parsed into locals first, and only when all
	 * parse does anything get written to the model, so a bad entry leaves the model untouched by
	 * this call.
	 */
	private void applyFormToModel() {
		int[]     alarmValues;
		BaudRate  selectedBaud;
		ControlMode  timerInterval;
		OperationMode opMode;
		boolean[] activeFlags;
		int       canId;
		boolean   isExtended;
		int[]     warnValues;
		/* Check for given values - we need number values here */
		String errorPos = "";
		try {
			errorPos = "CAN TransferRate";
			// getSelectedItem returns null when a combo has no selection, and that null is passed
			// on to the model unchanged.
			selectedBaud   = (BaudRate) transferRateCombo.getSelectedItem();
			errorPos = "CAN ID";
			canId          = Integer.parseInt(canIdField.getText());
			errorPos = "CAN ID Extensibility";
			isExtended        = extendedCheckBox.isSelected();
			errorPos = "Transmission Mode";
			opMode			= (OperationMode)transmissionModeCombo.getSelectedItem();
			errorPos = "Transmission Interval";
			timerInterval  = (ControlMode) intervalCombo.getSelectedItem();

			activeFlags = new boolean[BoardState.SENSOR_COUNT];
			warnValues  = new int[BoardState.SENSOR_COUNT];
			alarmValues = new int[BoardState.SENSOR_COUNT];
			
			/* Now apply sensorwise */
			for (int sensor = 0; sensor < BoardState.SENSOR_COUNT; ++sensor) {
				errorPos = (sensor + 1) + ". Sensor's Activity";
				activeFlags[sensor] = sensorEnabledBoxes[sensor].isSelected();
				errorPos = (sensor + 1) + ". Sensor's Warn Dist.";
				warnValues[sensor]  = Integer.parseInt(warnFields[sensor].getText());
				errorPos = (sensor + 1) + ". Sensor's Alarm Dist.";
				alarmValues[sensor] = Integer.parseInt(alarmFields[sensor].getText());
			}
			
			/* Apply to model */
			boardModel.setCanIdWithFormat(isExtended, canId);
			boardModel.setBaudRate(selectedBaud);
			boardModel.setSensorConfig(timerInterval);
			boardModel.setSendMode(opMode);
			for (int sensor = 0; sensor < BoardState.SENSOR_COUNT; ++sensor) {
				boardModel.setSensorEnabled(activeFlags[sensor], sensor);
				boardModel.setSensorLimit(warnValues[sensor], sensor);
				boardModel.setSensorThreshold(alarmValues[sensor], sensor);
			}
			
		} catch(final NumberFormatException numEx) {
			throw new NumberFormatException ("Given "+ errorPos +" is no number!");
		}
	}
	
	private void initModels() {
		// Connection and model are created fresh here, and resetDefaults runs before any form
		// update can read the model.
		boardConnection = new SerialHandler();
		boardModel = new BoardState();
		boardModel.resetDefaults();
	}
	
	private void showErrorDialog(final String message, final String title) {
		// The dialog is modal, so the warning is logged only after the user has closed it.
		JOptionPane.showMessageDialog(frame, message, title, JOptionPane.ERROR_MESSAGE);
		logger.log(Level.WARNING, "Error dialog: "+ message);
	}
	
	private void showInfoDialog(final String message, final String title) {
		JOptionPane.showMessageDialog(frame, message, title, JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * Both bounds are inclusive; a value below the alarm threshold turns the bar red, below the
	 * warn limit yellow, otherwise green. With alarm 20 and warn 50, a value of 15 is red, 30 is
	 * yellow and 50 is green. The threshold is tested first, so red wins if alarm is set above
	 * warn.
	 */
	private void updateSensorBars (final int start, final int end) {
		for (int sensor = start; sensor <= end; ++ sensor) {
			final int sensorVal = boardModel.getSensorValue(sensor);
			Color color;
			
			if (sensorVal < boardModel.getSensorThreshold(sensor)) {
				color = colorRed;
			} else if (sensorVal < boardModel.getSensorLimit (sensor)) {
				color = colorYellow;
			} else {
				color = colorGreen;
			}
			
			sensorBars[sensor].setForeground(color);
			sensorBars[sensor].setValue(sensorVal);
			sensorBars[sensor].setString(String.valueOf(sensorVal));
		}
	}
}

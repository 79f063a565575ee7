/*
 * Builds a Swing form that collects the settings of a simulation run, checks them, and turns them
 * into a command line of flag and value pairs that is passed as an argument array to
 * UniqueEntryPoint.main. The constructor calls initialize once, which lays labels and fields out
 * on a grid and wires listeners that keep each pair of alternative fields in step with its radio
 * buttons. Verify and Run share one path: verifyConfigSyntax colours each field red or white and
 * reports whether all passed, buildLaunchConfig reads the fields into multivestaInput, and the
 * result is shown in tfParameters. Only Run then splits that line with arguments and starts the
 * run. main builds the window on the event dispatch thread, and Swing delivers the button events
 * on that same thread.
 */
package it.gallaren.multivesta.gui;

import entrypointmultivesta.UniqueEntryPoint;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Every input widget is a field because initialize creates them while the listeners and the two
 * private steps read them later. Apart from the widgets, the class keeps only the listeners and
 * the last built command line.
 */
public class MainGui
{

	/**
	 * The single window. main makes it visible once the constructor has filled it, and closing it
	 * ends the process through EXIT_ON_CLOSE.
	 */
	private JFrame frame;
	private JTextField tfModelPath;
	private JLabel lblFormulaPath;
	private JTextField tfFormulaPath;
	private JLabel lblStateDescriptor;
	private JTextField tfStateDescriptor;
	private JLabel lblMaxSimulations;
	private JTextField tfMaxSimulations;
	private JLabel lblSimulationType;
	private JComboBox<String> cbSimulationType;
	private JLabel lblStateEvaluator;
	private JTextField tfStateEvaluator;
	private JLabel lblRootSeed;
	private JTextField tfRootSeed;
	/**
	 * Both buttons join one ButtonGroup with the local one selected at start. The choice decides
	 * whether -l carries the count in tfLocalServer or the path in tfFileServer.
	 */
	private JRadioButton rdbtnLocalServer;
	private JRadioButton rdbtnFileServer;
	private JTextField tfLocalServer;
	private JTextField tfFileServer;
	private JLabel lblSimulationBatch;
	private JTextField tfSimulationBatch;
	private JLabel lblConfidenceLevel;
	private JTextField tfConfidenceLevel;
	/**
	 * These two are grouped the same way. The choice decides between -d1 with tfDelta and -ds with
	 * tfMultipleDelta.
	 */
	private JRadioButton rdbtnDelta;
	private JRadioButton rdbtnMultipleDelta;
	private JTextField tfDelta;
	private JTextField tfMultipleDelta;
	private JCheckBox chckbxVisualizePlot;
	private JCheckBox chckbxShowHistogram;
	private JButton btnRun;
	
	/**
	 * Shows the last command line built by Verify or Run. It is editable, but its text is never
	 * read back, so edits made there do not reach the run and are replaced by the next build.
	 */
	private JTextField tfParameters;
	
	// Listener
	private ActionListener listenerServer;
	/**
	 * Each listener is kept as a field so that one instance can serve a pair of radio buttons.
	 * listenerDelta serves both delta buttons, as listenerServer serves both server buttons.
	 */
	private ActionListener listenerDelta;
	private ActionListener listenerOk;
	private ActionListener listenerVerify;
	
	/**
	 * The last built command line. buildLaunchConfig both assigns it and returns it, and the
	 * listeners assign the returned value again, so after a passed check it matches the text in
	 * tfParameters.
	 */
	private String multivestaInput;
	private JButton btnVerify;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// invokeLater makes the widgets get created on the event dispatch thread. An exception
		// from the constructor is only printed, and the window is then never shown.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					MainGui window = new MainGui();
					window.frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public MainGui() {
		// All the work happens in initialize. When it returns, the frame is complete but still
		// hidden.
		initialize();
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		frame = new JFrame();
		frame.setTitle("MultiVeStA configuration GUI");
		// The window opens at screen position 100,100 and measures 649 by 480 pixels.
		frame.setBounds(100, 100, 649, 480);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		GridBagLayout gridBagLayout = new GridBagLayout();
		// The four used columns share extra width equally, while every row weight is zero, so
		// extra height goes to no row. Components occupy columns 0 to 3 and rows 1 to 13 and 15.
		// Rows 0 and 14 hold no component.
		gridBagLayout.columnWidths = new int[5];
		gridBagLayout.rowHeights = new int[17];
		gridBagLayout.columnWeights = new double[]{1.0, 1.0, 1.0, 1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		frame.getContentPane().setLayout(gridBagLayout);
		
		// Serves both server radio buttons and tells them apart by identity on the event source,
		// so it must only be attached to JRadioButtons or the cast fails. The chosen option's
		// field is enabled and made editable, and the other field is disabled, so the user can
		// only type into the field that buildLaunchConfig will read.
		listenerServer = new ActionListener()
		{
            @Override
            public void actionPerformed(ActionEvent e)
            {
            	System.out.println("action SERVER performed on server");
                JRadioButton btn = (JRadioButton)e.getSource();
                // Clicking a button that is already selected fires again and simply reapplies the
                // same state.
                if (btn == rdbtnLocalServer && btn.isSelected())
                {
                	tfFileServer.setEditable(false);
                	tfFileServer.setEnabled(false);
                	tfLocalServer.setEnabled(true);
                	tfLocalServer.setEditable(true);
                }
                if (btn == rdbtnFileServer && btn.isSelected())
                {
                	tfLocalServer.setEditable(false);
                	tfLocalServer.setEnabled(false);
                	tfFileServer.setEnabled(true);
                	tfFileServer.setEditable(true);
                }
            }
        };
        
        // Follows the same pattern for the delta choice. rdbtnDelta enables tfDelta, which is read
        // for -d1, and rdbtnMultipleDelta enables tfMultipleDelta, which is read for -ds.
        listenerDelta = new ActionListener()
		{
            @Override
            public void actionPerformed(ActionEvent e)
            {
            	System.out.println("action DELTA performed on server");
                JRadioButton btn = (JRadioButton)e.getSource();
                if (btn == rdbtnDelta && btn.isSelected())
                {
                	tfMultipleDelta.setEditable(false);
                	tfMultipleDelta.setEnabled(false);
                	tfDelta.setEnabled(true);
                	tfDelta.setEditable(true);
                }
                if (btn == rdbtnMultipleDelta && btn.isSelected())
                {
                	tfDelta.setEditable(false);
                	tfDelta.setEnabled(false);
                	tfMultipleDelta.setEnabled(true);
                	tfMultipleDelta.setEditable(true);
                }
            }
        };
		
		

		// Each row below pairs a label in column 0 with its input. The flag shown in each label is
		// the one buildLaunchConfig writes for that input. Single inputs span columns 1 to 3
		// through gridwidth 3, and rows that offer two options use one cell per column.
		JLabel lblModelPath = new JLabel("Model path (-m)");
		GridBagConstraints gbc_lblModelPath = new GridBagConstraints();
		gbc_lblModelPath.insets = new Insets(0, 0, 5, 5);
		gbc_lblModelPath.gridx = 0;
		gbc_lblModelPath.gridy = 1;
		frame.getContentPane().add(lblModelPath, gbc_lblModelPath);

		tfModelPath = new JTextField();
		GridBagConstraints gbc_tfModelPath = new GridBagConstraints();
		gbc_tfModelPath.gridwidth = 3;
		gbc_tfModelPath.insets = new Insets(0, 0, 5, 0);
		gbc_tfModelPath.fill = GridBagConstraints.HORIZONTAL;
		gbc_tfModelPath.gridx = 1;
		gbc_tfModelPath.gridy = 1;
		frame.getContentPane().add(tfModelPath, gbc_tfModelPath);
		tfModelPath.setColumns(10);

		lblFormulaPath = new JLabel("MultiQuaTEx formula path (-f)");
		GridBagConstraints gbc_lblformulaPath = new GridBagConstraints();
		gbc_lblformulaPath.insets = new Insets(0, 0, 5, 5);
		gbc_lblformulaPath.gridx = 0;
		gbc_lblformulaPath.gridy = 2;
		frame.getContentPane().add(lblFormulaPath, gbc_lblformulaPath);

		tfFormulaPath = new JTextField();
		GridBagConstraints gbc_tfFormulaPath = new GridBagConstraints();
		gbc_tfFormulaPath.gridwidth = 3;
		gbc_tfFormulaPath.insets = new Insets(0, 0, 5, 0);
		gbc_tfFormulaPath.fill = GridBagConstraints.HORIZONTAL;
		gbc_tfFormulaPath.gridx = 1;
		gbc_tfFormulaPath.gridy = 2;
		frame.getContentPane().add(tfFormulaPath, gbc_tfFormulaPath);
		tfFormulaPath.setColumns(10);

		lblStateDescriptor = new JLabel("State descriptor class (-sd)");
		GridBagConstraints gbc_lblStateDescriptor = new GridBagConstraints();
		gbc_lblStateDescriptor.insets = new Insets(0, 0, 5, 5);
		gbc_lblStateDescriptor.gridx = 0;
		gbc_lblStateDescriptor.gridy = 3;
		frame.getContentPane().add(lblStateDescriptor, gbc_lblStateDescriptor);

		tfStateDescriptor = new JTextField();
		GridBagConstraints gbc_tfStateDescriptor = new GridBagConstraints();
		gbc_tfStateDescriptor.gridwidth = 3;
		gbc_tfStateDescriptor.insets = new Insets(0, 0, 5, 0);
		gbc_tfStateDescriptor.fill = GridBagConstraints.HORIZONTAL;
		gbc_tfStateDescriptor.gridx = 1;
		gbc_tfStateDescriptor.gridy = 3;
		frame.getContentPane().add(tfStateDescriptor, gbc_tfStateDescriptor);
		tfStateDescriptor.setColumns(10);

		lblStateEvaluator = new JLabel("State evaluator class (-se)");
		GridBagConstraints gbc_lblStateEvaluator = new GridBagConstraints();
		gbc_lblStateEvaluator.insets = new Insets(0, 0, 5, 5);
		gbc_lblStateEvaluator.gridx = 0;
		gbc_lblStateEvaluator.gridy = 4;
		frame.getContentPane().add(lblStateEvaluator, gbc_lblStateEvaluator);

		tfStateEvaluator = new JTextField();
		GridBagConstraints gbc_tfStateEvaluator = new GridBagConstraints();
		gbc_tfStateEvaluator.gridwidth = 3;
		gbc_tfStateEvaluator.insets = new Insets(0, 0, 5, 0);
		gbc_tfStateEvaluator.fill = GridBagConstraints.HORIZONTAL;
		gbc_tfStateEvaluator.gridx = 1;
		gbc_tfStateEvaluator.gridy = 4;
		frame.getContentPane().add(tfStateEvaluator, gbc_tfStateEvaluator);
		tfStateEvaluator.setColumns(10);

		lblSimulationType = new JLabel("Simulation progress (-osws)");
		GridBagConstraints gbc_lblSimulationType = new GridBagConstraints();
		gbc_lblSimulationType.insets = new Insets(0, 0, 5, 5);
		gbc_lblSimulationType.gridx = 0;
		gbc_lblSimulationType.gridy = 5;
		frame.getContentPane().add(lblSimulationType, gbc_lblSimulationType);

		String[] simulationType =
		{ "ONESTEP", "WHOLESIMULATION" };
		cbSimulationType = new JComboBox<String>(simulationType);
		// Index 1 makes WHOLESIMULATION the default. The selected string is written verbatim after
		// -osws.
		cbSimulationType.setSelectedIndex(1);
		GridBagConstraints gbc_cbSimulationType = new GridBagConstraints();
		gbc_cbSimulationType.gridwidth = 3;
		gbc_cbSimulationType.insets = new Insets(0, 0, 5, 0);
		gbc_cbSimulationType.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbSimulationType.gridx = 1;
		gbc_cbSimulationType.gridy = 5;
		frame.getContentPane().add(cbSimulationType, gbc_cbSimulationType);

		rdbtnLocalServer = new JRadioButton("Local servers (-l)");
		// Local servers start selected, so the enabled state of tfLocalServer and tfFileServer is
		// set by hand to match. The listener only runs on later clicks.
		rdbtnLocalServer.setSelected(true);
		rdbtnLocalServer.addActionListener(listenerServer);
		GridBagConstraints gbc_rdbtnLocalServer = new GridBagConstraints();
		gbc_rdbtnLocalServer.insets = new Insets(0, 0, 5, 5);
		gbc_rdbtnLocalServer.gridx = 0;
		gbc_rdbtnLocalServer.gridy = 6;
		frame.getContentPane().add(rdbtnLocalServer, gbc_rdbtnLocalServer);

		// The default is 6 local servers. The value must parse as an int while this option is
		// selected.
		tfLocalServer = new JTextField("6");
		tfLocalServer.setHorizontalAlignment(JTextField.RIGHT);
		GridBagConstraints gbc_tfLocalServer = new GridBagConstraints();
		gbc_tfLocalServer.insets = new Insets(0, 0, 5, 5);
		gbc_tfLocalServer.fill = GridBagConstraints.HORIZONTAL;
		gbc_tfLocalServer.gridx = 1;
		gbc_tfLocalServer.gridy = 6;
		frame.getContentPane().add(tfLocalServer, gbc_tfLocalServer);
		tfLocalServer.setColumns(10);

		// The group makes the two server buttons mutually exclusive. The file button joins it
		// right after it is created.
		ButtonGroup btngServer = new ButtonGroup();
		btngServer.add(rdbtnLocalServer);

		rdbtnFileServer = new JRadioButton("Server list file (-l)");
		rdbtnFileServer.addActionListener(listenerServer);
		GridBagConstraints gbc_rdbtnFileServer = new GridBagConstraints();
		gbc_rdbtnFileServer.insets = new Insets(0, 0, 5, 5);
		gbc_rdbtnFileServer.gridx = 2;
		gbc_rdbtnFileServer.gridy = 6;
		frame.getContentPane().add(rdbtnFileServer, gbc_rdbtnFileServer);

		btngServer.add(rdbtnFileServer);

		tfFileServer = new JTextField();
		// Starts disabled to match the local server option selected above.
		tfFileServer.setEditable(false);
		tfFileServer.setEnabled(false);
		GridBagConstraints gbc_tfFileServer = new GridBagConstraints();
		gbc_tfFileServer.insets = new Insets(0, 0, 5, 0);
		gbc_tfFileServer.fill = GridBagConstraints.HORIZONTAL;
		gbc_tfFileServer.gridx = 3;
		gbc_tfFileServer.gridy = 6;
		frame.getContentPane().add(tfFileServer, gbc_tfFileServer);
		tfFileServer.setColumns(10);

		lblSimulationBatch = new JLabel("Simulation batch size (-bs)");
		GridBagConstraints gbc_lblSimulationBatch = new GridBagConstraints();
		gbc_lblSimulationBatch.insets = new Insets(0, 0, 5, 5);
		gbc_lblSimulationBatch.gridx = 0;
		gbc_lblSimulationBatch.gridy = 7;
		frame.getContentPane().add(lblSimulationBatch, gbc_lblSimulationBatch);

		// The default batch size is 6, and verifyConfigSyntax requires an int here.
		tfSimulationBatch = new JTextField("6");
		tfSimulationBatch.setHorizontalAlignment(JTextField.RIGHT);
		GridBagConstraints gbc_tfSimulationBatch = new GridBagConstraints();
		gbc_tfSimulationBatch.insets = new Insets(0, 0, 5, 0);
		gbc_tfSimulationBatch.gridwidth = 3;
		gbc_tfSimulationBatch.fill = GridBagConstraints.HORIZONTAL;
		gbc_tfSimulationBatch.gridx = 1;
		gbc_tfSimulationBatch.gridy = 7;
		frame.getContentPane().add(tfSimulationBatch, gbc_tfSimulationBatch);
		tfSimulationBatch.setColumns(10);

		lblRootSeed = new JLabel("Root seed (-sots)");
		GridBagConstraints gbc_lblRootSeed = new GridBagConstraints();
		gbc_lblRootSeed.insets = new Insets(0, 0, 5, 5);
		gbc_lblRootSeed.gridx = 0;
		gbc_lblRootSeed.gridy = 8;
		frame.getContentPane().add(lblRootSeed, gbc_lblRootSeed);

		// Empty by default, because the root seed is optional. It is only checked and emitted when
		// text is present.
		tfRootSeed = new JTextField();
		tfRootSeed.setHorizontalAlignment(JTextField.RIGHT);
		GridBagConstraints gbc_tfRootSeed = new GridBagConstraints();
		gbc_tfRootSeed.insets = new Insets(0, 0, 5, 0);
		gbc_tfRootSeed.gridwidth = 3;
		gbc_tfRootSeed.fill = GridBagConstraints.HORIZONTAL;
		gbc_tfRootSeed.gridx = 1;
		gbc_tfRootSeed.gridy = 8;
		frame.getContentPane().add(tfRootSeed, gbc_tfRootSeed);
		tfRootSeed.setColumns(10);

		lblMaxSimulations = new JLabel("Max number of simulation runs (-ms)");
		GridBagConstraints gbc_lblMaxSimulations = new GridBagConstraints();
		gbc_lblMaxSimulations.insets = new Insets(0, 0, 5, 5);
		gbc_lblMaxSimulations.gridx = 0;
		gbc_lblMaxSimulations.gridy = 9;
		frame.getContentPane().add(lblMaxSimulations, gbc_lblMaxSimulations);

		tfMaxSimulations = new JTextField();
		// The default cap is 100 runs, and verifyConfigSyntax requires an int here.
		tfMaxSimulations.setText("100");
		tfMaxSimulations.setHorizontalAlignment(JTextField.RIGHT);
		GridBagConstraints gbc_tfMaxSimulations = new GridBagConstraints();
		gbc_tfMaxSimulations.insets = new Insets(0, 0, 5, 0);
		gbc_tfMaxSimulations.gridwidth = 3;
		gbc_tfMaxSimulations.fill = GridBagConstraints.HORIZONTAL;
		gbc_tfMaxSimulations.gridx = 1;
		gbc_tfMaxSimulations.gridy = 9;
		frame.getContentPane().add(tfMaxSimulations, gbc_tfMaxSimulations);
		tfMaxSimulations.setColumns(10);

		lblConfidenceLevel = new JLabel("Confidence level (-a)");
		GridBagConstraints gbc_lblConfidenceLevel = new GridBagConstraints();
		gbc_lblConfidenceLevel.insets = new Insets(0, 0, 5, 5);
		gbc_lblConfidenceLevel.gridx = 0;
		gbc_lblConfidenceLevel.gridy = 10;
		frame.getContentPane().add(lblConfidenceLevel, gbc_lblConfidenceLevel);

		// The default is 0.01. verifyConfigSyntax accepts only a double strictly between 0 and 1.
		tfConfidenceLevel = new JTextField("0.01");
		tfConfidenceLevel.setHorizontalAlignment(JTextField.RIGHT);
		GridBagConstraints gbc_tfConfidenceLevel = new GridBagConstraints();
		gbc_tfConfidenceLevel.insets = new Insets(0, 0, 5, 0);
		gbc_tfConfidenceLevel.gridwidth = 3;
		gbc_tfConfidenceLevel.fill = GridBagConstraints.HORIZONTAL;
		gbc_tfConfidenceLevel.gridx = 1;
		gbc_tfConfidenceLevel.gridy = 10;
		frame.getContentPane().add(tfConfidenceLevel, gbc_tfConfidenceLevel);
		tfConfidenceLevel.setColumns(10);

		rdbtnDelta = new JRadioButton("Delta -(d1)");
		// The single delta starts selected, so tfMultipleDelta below starts disabled to match.
		rdbtnDelta.setSelected(true);
		rdbtnDelta.addActionListener(listenerDelta);
		GridBagConstraints gbc_rdbtnDelta = new GridBagConstraints();
		gbc_rdbtnDelta.insets = new Insets(0, 0, 5, 5);
		gbc_rdbtnDelta.gridx = 0;
		gbc_rdbtnDelta.gridy = 11;
		frame.getContentPane().add(rdbtnDelta, gbc_rdbtnDelta);

		ButtonGroup btngDelta = new ButtonGroup();
		btngDelta.add(rdbtnDelta);

		tfDelta = new JTextField("0.05");
		GridBagConstraints gbc_tfDelta = new GridBagConstraints();
		gbc_tfDelta.insets = new Insets(0, 0, 5, 5);
		gbc_tfDelta.fill = GridBagConstraints.HORIZONTAL;
		gbc_tfDelta.gridx = 1;
		gbc_tfDelta.gridy = 11;
		frame.getContentPane().add(tfDelta, gbc_tfDelta);
		tfDelta.setColumns(10);

		rdbtnMultipleDelta = new JRadioButton("Multiple delta (-ds)");
		rdbtnMultipleDelta.addActionListener(listenerDelta);
		GridBagConstraints gbc_rdbtnMultipleDelta = new GridBagConstraints();
		gbc_rdbtnMultipleDelta.insets = new Insets(0, 0, 5, 5);
		gbc_rdbtnMultipleDelta.gridx = 2;
		gbc_rdbtnMultipleDelta.gridy = 11;
		frame.getContentPane().add(rdbtnMultipleDelta, gbc_rdbtnMultipleDelta);
		btngDelta.add(rdbtnMultipleDelta);

		tfMultipleDelta = new JTextField();
		tfMultipleDelta.setEditable(false);
		tfMultipleDelta.setEnabled(false);
		GridBagConstraints gbc_tfMultipleDelta = new GridBagConstraints();
		gbc_tfMultipleDelta.insets = new Insets(0, 0, 5, 0);
		gbc_tfMultipleDelta.fill = GridBagConstraints.HORIZONTAL;
		gbc_tfMultipleDelta.gridx = 3;
		gbc_tfMultipleDelta.gridy = 11;
		frame.getContentPane().add(tfMultipleDelta, gbc_tfMultipleDelta);
		tfMultipleDelta.setColumns(10);

		chckbxVisualizePlot = new JCheckBox("Visualize plot -(vp)");
		// Both checkboxes start ticked, so -vp true and -distr true are in the default line. An
		// unticked box leaves its flag out rather than writing false.
		chckbxVisualizePlot.setSelected(true);
		GridBagConstraints gbc_chckbxVisualizePlot = new GridBagConstraints();
		gbc_chckbxVisualizePlot.insets = new Insets(0, 0, 5, 5);
		gbc_chckbxVisualizePlot.gridx = 0;
		gbc_chckbxVisualizePlot.gridy = 12;
		frame.getContentPane().add(chckbxVisualizePlot, gbc_chckbxVisualizePlot);

		chckbxShowHistogram = new JCheckBox("Show histograms (-distr)");
		chckbxShowHistogram.setSelected(true);
		GridBagConstraints gbc_chckbxShowHistogram = new GridBagConstraints();
		gbc_chckbxShowHistogram.insets = new Insets(0, 0, 5, 5);
		gbc_chckbxShowHistogram.gridx = 2;
		gbc_chckbxShowHistogram.gridy = 12;
		frame.getContentPane().add(chckbxShowHistogram, gbc_chckbxShowHistogram);
		
		// Run. The check comes first, so every bad field turns red before anything is built. When
		// any test fails, nothing is built, shown or run.
		listenerOk = new ActionListener()
		{
            @Override
            public void actionPerformed(ActionEvent e)
            {
            	boolean check = verifyConfigSyntax();
            	System.out.println("action OK performed on server");
            	
            	System.out.println("Check input correctness otherwise change color !");
            	System.out.println("tfModelPath " + tfModelPath.getText());
            	
            	if (check)
            	{
            		//Prepare the proper input to MVS from selected fields
                    multivestaInput = buildLaunchConfig();
                    
                    tfParameters.setText(multivestaInput);
                    // The command line is split at its spaces, except within the quotes around a path
                    // that holds one. This call runs on the event dispatch thread, so the window
                    // stays unresponsive until it returns.
                    UniqueEntryPoint.main(arguments(multivestaInput));
            	}
            }
        };
		
		btnRun = new JButton("Run SMC");
		btnRun.addActionListener(listenerOk);
		
		// Verify and Run sit side by side in row 13, columns 2 and 3. Each has its own
		// constraints, so the order in which they are added does not affect the grid.
		btnVerify = new JButton("Verify");
		GridBagConstraints gbc_btnVerify = new GridBagConstraints();
		gbc_btnVerify.insets = new Insets(0, 0, 5, 5);
		gbc_btnVerify.gridx = 2;
		gbc_btnVerify.gridy = 13;
		frame.getContentPane().add(btnVerify, gbc_btnVerify);
		GridBagConstraints gbc_btnRun = new GridBagConstraints();
		gbc_btnRun.insets = new Insets(0, 0, 5, 0);
		gbc_btnRun.gridx = 3;
		gbc_btnRun.gridy = 13;
		frame.getContentPane().add(btnRun, gbc_btnRun);
		
		// Performs the same check and build as Run and shows the result. It stops before arguments
		// and UniqueEntryPoint.main, so the line can be inspected without starting a run.
		listenerVerify = new ActionListener()
		{
            @Override
            public void actionPerformed(ActionEvent e)
            {
            	boolean check = verifyConfigSyntax();
            	
            	if (check)
            	{
            		//Prepare the proper input to MVS from selected fields
                    multivestaInput = buildLaunchConfig();
                    
                    tfParameters.setText(multivestaInput);
            	}
            }
        };
        btnVerify.addActionListener(listenerVerify);
		
		// Created after the listeners that write to it. This works because those listeners only
		// run on later clicks, by which time this field is set. It spans all four columns of row
		// 15.
		tfParameters = new JTextField();
		tfParameters.setEditable(true);
		tfParameters.setEnabled(true);
		tfParameters.setBackground(Color.GRAY);
		tfParameters.setForeground(Color.GREEN);
		GridBagConstraints gbc_tfParameters = new GridBagConstraints();
		gbc_tfParameters.gridwidth = 4;
		gbc_tfParameters.fill = GridBagConstraints.HORIZONTAL;
		gbc_tfParameters.gridx = 0;
		gbc_tfParameters.gridy = 15;
		frame.getContentPane().add(tfParameters, gbc_tfParameters);
		tfParameters.setColumns(10);

		
	}
	
	/**
	 * Every test runs even after an earlier failure, so one call marks all bad fields at once. A
	 * failing field turns red and gets an error line on standard error. A passing field is reset
	 * to white, so a corrected value loses its old red. Returns true only if no test cleared
	 * check.
	 */
	private boolean verifyConfigSyntax()
	{
		boolean check = true;
		// Mandatory text is tested with equals(""), so a value made only of spaces counts as
		// present.
		if (tfModelPath.getText().equals(""))
		{
			System.err.println("Model path is mandatory");
			tfModelPath.setBackground(Color.RED);
			check = false;
		}
		else
		{
			tfModelPath.setBackground(Color.WHITE);
		}
		
		if (tfFormulaPath.getText().equals(""))
		{
			System.err.println("MultiQuaTEx formula is mandatory");
			tfFormulaPath.setBackground(Color.RED);
			check = false;
		}
		else
		{
			tfFormulaPath.setBackground(Color.WHITE);
		}
		
		if (tfStateDescriptor.getText().equals(""))
		{
			System.err.println("State Descriptor is mandatory");
			tfStateDescriptor.setBackground(Color.RED);
			check = false;
		}
		else
		{
			tfStateDescriptor.setBackground(Color.WHITE);
		}
		
		// Only the field of the selected server option is tested, and the other field keeps its
		// colour. Integer.parseInt rejects empty text, spaces and decimals, so "6" passes while "
		// 6" or "6.0" turns the field red.
		if (rdbtnLocalServer.isSelected())
		{
			try
			{
				Integer.parseInt(tfLocalServer.getText());
				tfLocalServer.setBackground(Color.WHITE);
			}
			catch (NumberFormatException excep)
			{
				System.err.println("Use an int for the number of local server");
				tfLocalServer.setBackground(Color.RED);
				check = false;
			}
		} else
		{
			if (rdbtnFileServer.isSelected())
			{
				if (tfFileServer.getText().equals(""))
				{
					System.err.println("Provide a file with a server list");
					tfFileServer.setBackground(Color.RED);
					check = false;
				}
				else
				{
					tfFileServer.setBackground(Color.WHITE);
				}
			}
		}
		
		try
		{
			// The batch size must parse as an int. Empty text fails here, unlike the optional root
			// seed.
			Integer.parseInt(tfSimulationBatch.getText());
			tfSimulationBatch.setBackground(Color.WHITE);
		}
		catch (NumberFormatException excep)
		{
			System.err.println("Use an int for the number of simulation runs for each batch");
			tfSimulationBatch.setBackground(Color.RED);
			check = false;
		}
		
		// An empty seed is skipped entirely, neither tested nor recoloured. A present seed must
		// fit an int, so 2147483648 is rejected.
		if (!tfRootSeed.getText().equals(""))
		{
			try
			{
				Integer.parseInt(tfRootSeed.getText());
				tfRootSeed.setBackground(Color.WHITE);
			}
			catch (NumberFormatException excep)
			{
				System.err.println("If root seed is selected it must be an integer");
				tfRootSeed.setBackground(Color.RED);
				check = false;
			}
		}
		
		try
		{
			Integer.parseInt(tfMaxSimulations.getText());
			tfMaxSimulations.setBackground(Color.WHITE);
		}
		catch (NumberFormatException excep)
		{
			System.err.println("Use an int for the maximum number of simulation runs");
			tfMaxSimulations.setBackground(Color.RED);
			check = false;
		}
		
		try
		{
			// Two cases fail: text that is not a double, and a double outside the open interval.
			// So 0.01 passes while 0, 1 and 1.5 fail. Double.parseDouble also accepts forms such
			// as 1e-2 and ignores surrounding spaces.
			double d = Double.parseDouble(tfConfidenceLevel.getText());
			if (d > 0 && d < 1){
				tfConfidenceLevel.setBackground(Color.WHITE);
			}
			else{
			System.err.println("The CI alpha must be a valid double in (0,1)");
			tfConfidenceLevel.setBackground(Color.RED);
			check = false;
			}
		}
		catch (NumberFormatException excep)
		{
			System.err.println("The CI alpha must be a valid double");
			tfConfidenceLevel.setBackground(Color.RED);
			check = false;
		}
		
		// A single delta must parse as a double of any sign. A delta list only has to be
		// non-empty; the [d1,d2..] form named in the message is not parsed here.
		if (rdbtnDelta.isSelected())
		{
			try
			{
				Double.parseDouble(tfDelta.getText());
				tfDelta.setBackground(Color.WHITE);
			}
			catch (NumberFormatException excep)
			{
				System.err.println("Use a double for delta");
				tfDelta.setBackground(Color.RED);
				check = false;
			}
		} else
		{
			if (rdbtnMultipleDelta.isSelected())
			{
				if (tfMultipleDelta.getText().equals(""))
				{
					System.err.println("Provide a delta list of double in form [d1,d2..]");
					tfMultipleDelta.setBackground(Color.RED);
					check = false;
				}
				else
				{
					tfMultipleDelta.setBackground(Color.WHITE);
				}
			}
		}
		
		return check;
	}
	
	/**
	 * Reads the fields without checking them, so both callers run verifyConfigSyntax first. It
	 * stores the result in multivestaInput as well as returning it.
	 */
	private String buildLaunchConfig()
	{
		// The flags from -c to -a are always emitted, even when a field is empty. Optional flags
		// are appended below only when their field is non-empty or their button is selected. With
		// the defaults and model M, formula F and descriptor S, the result is "-c -m M -f F -sd S
		// -osws WHOLESIMULATION -bs 6 -ms 100 -a 0.01 -l 6 -d1 0.05 -vp true -distr true". A path that
		// holds a space is written within quotes.
		multivestaInput = "-c -m " + quoted(tfModelPath.getText()) 
				+ " -f " + quoted(tfFormulaPath.getText())
				+ " -sd " + tfStateDescriptor.getText()
				+ " -osws " + cbSimulationType.getSelectedItem().toString()
				+ " -bs " + tfSimulationBatch.getText()
				+ " -ms " + tfMaxSimulations.getText()
				+ " -a " + tfConfidenceLevel.getText();
		
		// The fixed part seeds the builder, and the optional flags follow in this order: -se,
		// -sots, -l, the delta flag, -vp, -distr. Only the model path, the formula path and the
		// server file pass through quoted. The descriptor, evaluator, seed and delta values are
		// copied as typed.
		StringBuilder sb = new StringBuilder(multivestaInput);
		
		if (!tfStateEvaluator.getText().equals(""))
		{
			sb.append(" -se " + tfStateEvaluator.getText());
		}
		if (!tfRootSeed.getText().equals(""))
		{
			sb.append(" -sots " + tfRootSeed.getText());
		}
		// Both server options use the same flag. With local servers it becomes, for example, -l 6.
		// With a file it becomes -l followed by the path, put within quotes when the path holds a
		// space.
		if (rdbtnLocalServer.isSelected())
		{
			sb.append(" -l " + tfLocalServer.getText());
		}
		else
		{
			if (rdbtnFileServer.isSelected())
			{
				sb.append(" -l " + quoted(tfFileServer.getText()));
			}
		}
		// Only one of -d1 and -ds is ever written, matching whichever delta button is selected.
		if (rdbtnDelta.isSelected())
		{
			sb.append(" -d1 " + tfDelta.getText());
		}
		else
		{
			if (rdbtnMultipleDelta.isSelected())
			{
				sb.append(" -ds " + tfMultipleDelta.getText());
			}
		}
		if (chckbxVisualizePlot.isSelected())
		{
			sb.append(" -vp true");
		}
		if (chckbxShowHistogram.isSelected())
		{
			sb.append(" -distr true");
		}
		
		multivestaInput = sb.toString();
		
		return multivestaInput;
	}

	// A path that holds a space is put within quotes, so that it stays one argument
	private static String quoted(String path)
	{
		return path.contains(" ") ? "\"" + path + "\"" : path;
	}

	// The arguments of the command line: its words, and the text within each pair of quotes
	private static String[] arguments(String commandLine)
	{
		List<String> arguments = new ArrayList<String>();
		Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(commandLine);
		while (m.find())
		{
			// Exactly one group is non-null in each match, so testing group 1 picks the
			// alternative that matched. An empty pair of quotes gives an empty group 1, which is
			// still added as an argument.
			arguments.add(m.group(1) != null ? m.group(1) : m.group(2));
		}
		return arguments.toArray(new String[0]);
	}
}

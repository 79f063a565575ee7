/*
 * Drives the Swing launcher without showing it. Private fields of a fresh MainGui are reached by
 * reflection through their names and filled in, and their buttons are clicked. The tests then read
 * back three things: the command line the GUI builds, the backgrounds its validation sets, and the
 * frames a run opens. JUnit creates a new instance for each test method, so every test starts from
 * the GUI's default values.
 */
package it.gallaren.multivesta.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import vesta.Cli;

// Runs under a display (Xvfb in CI)
public class MainGuiTest {
	private final MainGui gui = new MainGui();

	/**
	 * The name must match a declared field of MainGui exactly; otherwise NoSuchFieldException
	 * fails the test.
	 */
	private Object field(String name) throws Exception {
		java.lang.reflect.Field f = MainGui.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(gui);
	}

	private JTextField text(String name) throws Exception {
		return (JTextField) field(name);
	}

	private void fill(String model, String formula, String simulator) throws Exception {
		text("tfModelPath").setText(model);
		text("tfFormulaPath").setText(formula);
		text("tfStateDescriptor").setText(simulator);
	}

	private void click(String button) throws Exception {
		final JButton b = (JButton) field(button);
		// The click runs on the event dispatch thread, where Swing components must be used, and
		// invokeAndWait waits until it finishes.
		SwingUtilities.invokeAndWait(b::doClick);
		// The event queue is first in, first out, so this empty task returns only after every
		// event the click queued has been handled.
		SwingUtilities.invokeAndWait(() -> { }); // the windows a run opens
	}

	@Test
	public void verifyShowsTheCommandLine() throws Exception {
		fill("m.txt", "q.quatex", "example.CoinState");
		click("btnVerify");
		// Fields that the test leaves alone appear with their defaults, for example -bs 6, -ms 100
		// and -l 6.
		assertEquals("-c -m m.txt -f q.quatex -sd example.CoinState -osws WHOLESIMULATION -bs 6 -ms 100 -a 0.01 -l 6 -d1 0.05 -vp true -distr true",
				text("tfParameters").getText());
	}

	@Test
	public void invalidFieldsTurnRedAndLaunchNothing() throws Exception {
		fill("", "q.quatex", "");
		// A non-numeric batch size must mark that field as invalid.
		text("tfSimulationBatch").setText("six");
		click("btnRun");
		assertEquals(Color.RED, text("tfModelPath").getBackground());
		assertEquals(Color.RED, text("tfStateDescriptor").getBackground());
		assertEquals(Color.RED, text("tfSimulationBatch").getBackground());
		assertEquals(Color.WHITE, text("tfFormulaPath").getBackground());
		// An empty parameter field shows that no command line was built, so nothing was launched.
		assertEquals("", text("tfParameters").getText());
	}

	@Test
	public void runOpensTheChartAndTheHistograms() throws Exception {
		fill("none.txt", Cli.write("p.quatex", "eval parametric(E[ s.rval(\"y\") * k ], k, 1, 1, 3) ;"), "example.CoinState");
		// The first run fails because none.txt does not exist; the test checks that the GUI can
		// still run afterwards.
		click("btnRun"); // fails: no model file
		text("tfModelPath").setText(Cli.write("the model.txt", "")); // one argument
		click("btnRun");
		List<String> titles = new ArrayList<>();
		// Titles are recorded before the result frames are disposed, so later tests do not find
		// leftover windows.
		for (Frame f : Frame.getFrames()) {
			if (f.isVisible())
				titles.add(f.getTitle());
			if (f.getTitle().matches("Parametric results|Histograms of the samples"))
				f.dispose();
		}
		assertTrue(titles.toString(), titles.contains("Parametric results"));
		assertTrue(titles.toString(), titles.contains("Histograms of the samples"));
	}
}

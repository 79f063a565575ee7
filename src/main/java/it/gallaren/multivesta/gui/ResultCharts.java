package it.gallaren.multivesta.gui;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.renderer.xy.XYErrorRenderer;
import org.jfree.data.statistics.HistogramDataset;
import org.jfree.data.xy.YIntervalSeries;
import org.jfree.data.xy.YIntervalSeriesCollection;

import vesta.mc.InfoMultiQuery;

/**
 * The windows of -vp (the estimates of a parametric query over the parameter values) and -distr
 * (a histogram of each evaluation's samples). Closing one disposes of it alone.
 */
public class ResultCharts {
	private static final int BINS = 20;

	// One series for each parametric label: its mean and interval at each parameter value
	public static void showParametric(InfoMultiQuery info) {
		YIntervalSeriesCollection data = new YIntervalSeriesCollection();
		// Indexed by label index, so every label index must be below getNumberOfLabels(); a series
		// is added when its label first appears.
		YIntervalSeries[] series = new YIntervalSeries[info.getNumberOfLabels()];
		for (int i = 0; i < info.getNumberOfEvals(); i++) {
			// Evaluations without a parameter are left out.
			if (info.getVariable(i) == null)
				continue;
			int l = info.getLabelIndex(i);
			if (series[l] == null) {
				series[l] = new YIntervalSeries(info.getLabel(i));
				data.addSeries(series[l]);
			} // if
			// The interval is the mean plus or minus the half-width: mean 0.4 and half-width 0.05
			// draw 0.35 to 0.45.
			double mean = info.getMeans()[i], hw = info.getCi()[i];
			series[l].add(info.getValue(i), mean, mean - hw, mean + hw);
		} // for
		JFreeChart chart = ChartFactory.createXYLineChart("Parametric results", "parameter", "estimate", data);
		chart.getXYPlot().setRenderer(new XYErrorRenderer());
		show("Parametric results", new ChartPanel(chart));
	} // showParametric

	public static void showHistograms(InfoMultiQuery info) {
		double[][] samples = info.getSamples();
		// Two columns, with as many rows as there are charts.
		JPanel panel = new JPanel(new GridLayout(0, 2));
		for (int i = 0; i < samples.length; i++) {
			double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
			for (double x : samples[i]) {
				min = Math.min(min, x);
				max = Math.max(max, x);
			} // for
			// An empty sample would leave min and max at their starting extremes, so it gets no
			// chart.
			if (samples[i].length == 0)
				continue;
			HistogramDataset data = new HistogramDataset();
			// equal samples still get a bin of width one
			data.addSeries(info.describe(i), samples[i], BINS, min == max ? min - 0.5 : min, min == max ? max + 0.5 : max);
			ChartPanel chart = new ChartPanel(ChartFactory.createHistogram(info.describe(i), "value", "samples", data));
			chart.setPreferredSize(new Dimension(380, 280));
			panel.add(chart);
		} // for
		show("Histograms of the samples", new JScrollPane(panel));
	} // showHistograms

	private static void show(final String title, final JComponent content) {
		// Headless, a Swing frame cannot be built, so only a line is printed.
		if (GraphicsEnvironment.isHeadless()) {
			System.out.println("No display: the window \"" + title + "\" is not shown");
			return;
		} // if
		// The frame is built and shown on the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame(title);
				frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				frame.setContentPane(content);
				frame.setSize(800, 600);
				frame.setVisible(true);
			}
		});
	} // show
} // ResultCharts

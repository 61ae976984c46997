package Model.NETI.Simulator;

import java.util.Random;
import java.util.Vector;

/**
 * The simulated network: dx_i/dt = -decay_i x_i + sum over links j to i of rate * x_j (model 0,
 * "First") or rate * x_j * x_i (model 1, "Second"), integrated by one classic Runge-Kutta step per
 * interval of Time into Decay, node-major (node * Time.length + t).
 */
public class Kinetics {
	private double[] Decay = null;
	private double[] Time = null;
	private int NumberNodes = 0;

	private int[] From = new int[0];
	private int[] To = new int[0];
	private double[] Rate = new double[0];
	private double[] NodeDecay = null;
	private double[] Initials = null;

	private double[] SavedRate = null;
	private double[] SavedNodeDecay = null;
	private double[] SavedInitials = null;

	public Kinetics(double[] Decay, double[] Time, int NumberNodes) {
		this.Decay = Decay;
		this.Time = Time;
		this.NumberNodes = NumberNodes;
		NodeDecay = new double[NumberNodes];
		Initials = new double[NumberNodes];
	}

	/**
	 * Rates and decays are drawn uniformly in (0, RateRange].
	 */
	public void setKernels(Vector<Object[]> Rates, double RateRange, Random RC) {
		int n = Rates.size();
		From = new int[n];
		To = new int[n];
		Rate = new double[n];
		for (int k = 0; k < n; k++) {
			Object[] r = Rates.get(k);
			From[k] = ((Integer) r[0]).intValue();
			To[k] = ((Integer) r[1]).intValue();
			Rate[k] = draw(RateRange, RC);
		}
		for (int i = 0; i < NumberNodes; i++) {
			NodeDecay[i] = draw(RateRange, RC);
		}
	}

	/**
	 * Initial values are drawn uniformly in (0, 1].
	 */
	public void setInitials(Random RC) {
		for (int i = 0; i < NumberNodes; i++) {
			Initials[i] = draw(1, RC);
		}
	}

	public void saveKinetics() {
		SavedRate = Rate.clone();
		SavedNodeDecay = NodeDecay.clone();
		SavedInitials = Initials.clone();
	}

	public void restoreKinetics() {
		Rate = SavedRate.clone();
		NodeDecay = SavedNodeDecay.clone();
		Initials = SavedInitials.clone();
	}

	public void perturbOneInitial(Random RC, int node) {
		Initials[node] = draw(1, RC);
	}

	public void perturbOneKernel(double RateRange, Random RC, int node) {
		for (int k = 0; k < Rate.length; k++) {
			if (From[k] == node) {
				Rate[k] = draw(RateRange, RC);
			}
		}
	}

	/**
	 * The node starts at 0 and its links in and out are cut until restoreKinetics, so it stays 0.
	 */
	public void oneNodeKnockout(Random RC, int node) {
		Initials[node] = 0;
		for (int k = 0; k < Rate.length; k++) {
			if (From[k] == node || To[k] == node) {
				Rate[k] = 0;
			}
		}
	}

	public void networkKinetics(int model) {
		int NT = Time.length;
		double[] x = Initials.clone();
		for (int t = 0; t < NT; t++) {
			if (t > 0) {
				double h = Time[t] - Time[t - 1];
				double[] k1 = derivative(x, model);
				double[] k2 = derivative(shift(x, k1, h / 2), model);
				double[] k3 = derivative(shift(x, k2, h / 2), model);
				double[] k4 = derivative(shift(x, k3, h), model);
				for (int i = 0; i < NumberNodes; i++) {
					x[i] += h / 6 * (k1[i] + 2 * k2[i] + 2 * k3[i] + k4[i]);
				}
			}
			for (int i = 0; i < NumberNodes; i++) {
				Decay[i * NT + t] = x[i];
			}
		}
	}

	private double[] derivative(double[] x, int model) {
		double[] dx = new double[NumberNodes];
		for (int i = 0; i < NumberNodes; i++) {
			dx[i] = -NodeDecay[i] * x[i];
		}
		for (int k = 0; k < Rate.length; k++) {
			dx[To[k]] += Rate[k] * x[From[k]] * (model == 1 ? x[To[k]] : 1);
		}
		return dx;
	}

	private double[] shift(double[] x, double[] dx, double h) {
		double[] y = new double[NumberNodes];
		for (int i = 0; i < NumberNodes; i++) {
			y[i] = x[i] + h * dx[i];
		}
		return y;
	}

	private double draw(double Range, Random RC) {
		return Range * (1 - RC.nextDouble());
	}
}

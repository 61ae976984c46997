/*
 * Checks Kinetics, which writes every node's trajectory over Time into the shared Decay array,
 * node i at i*NT to (i+1)*NT-1. make builds a grid from 0 to T, gives each link rate 1, draws
 * kernels and initials from one seeded Random and saves that state, so restoreKinetics can return
 * to it after knockouts or new draws. Tests compare a two-node chain with closed forms for models
 * 0 and 1, and a coarse grid with a fine one, and check which nodes a perturbation or knockout
 * changes. Each make call replaces Time, Decay and Rates and reads NT, so NT must be set before
 * make.
 */
package Model.NETI.Simulator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

import org.junit.Test;

public class KineticsTest {
	private static final double T = 5;
	/**
	 * Not final, because the coarse-grid test lowers it to 11 before its second make.
	 */
	private int NT = 501;
	private double[] Time;
	private double[] Decay;
	private Vector<Object[]> Rates = new Vector<Object[]>();

	private Kinetics make(int nodes, int[][] links, long seed) {
		Time = new double[NT];
		Rates.clear();
		for (int t = 0; t < NT; t++) {
			// Evenly spaced from 0 to T; with NT = 501 the step is 0.01.
			Time[t] = t * T / (NT - 1);
		}
		for (int[] l : links) {
			Rates.add(new Object[] {new Integer(l[0]), new Integer(l[1]), new Double(1)});
		}
		Decay = new double[nodes * NT];
		Random RC = new Random(seed);
		Kinetics G = new Kinetics(Decay, Time, nodes);
		G.setKernels(Rates, 1, RC);
		G.setInitials(RC);
		// Saved after kernels and initials are drawn, so restoreKinetics brings back this state.
		G.saveKinetics();
		return G;
	}

	private double[] node(int i) {
		return Arrays.copyOfRange(Decay, i * NT, (i + 1) * NT);
	}

	/**
	 * Chain 0 to 1: returns {a, d0, b, d1}, node 1's decay read from a run with node 0 knocked out,
	 * and checks that node 0 decays exponentially.
	 */
	private double[] chain(Kinetics G, int model) {
		// Node 0 is knocked out first so node 1 runs on its own; node 1's start b and log(b / end)
		// / T give its decay rate d1.
		G.oneNodeKnockout(new Random(2), 0);
		G.networkKinetics(model);
		double b = Decay[NT];
		double d1 = Math.log(b / Decay[2 * NT - 1]) / T;
		// Restored and rerun, node 0 has no incoming link and must be a pure exponential a *
		// exp(-d0 t).
		G.restoreKinetics();
		G.networkKinetics(model);
		double a = Decay[0];
		double d0 = Math.log(a / Decay[NT - 1]) / T;
		for (int t = 0; t < NT; t++) {
			assertEquals(a * Math.exp(-d0 * Time[t]), Decay[t], 1e-10);
		}
		return new double[] {a, d0, b, d1};
	}

	@Test
	public void firstOrderLinkFollowsAnalyticSolution() {
		double[] p = chain(make(2, new int[][] {{0, 1}}, 1), 0);
		double a = p[0], d0 = p[1], b = p[2], d1 = p[3];
		// With node 0 at a * exp(-d0 t), node 1 solves x' = -d1 x + r a exp(-d0 t), so x(t) = b
		// exp(-d1 t) + r a (exp(-d0 t) - exp(-d1 t)) / (d1 - d0). r is solved from x at time T,
		// must be at least 1e-3, and then every point must match.
		double r = (Decay[2 * NT - 1] - b * Math.exp(-d1 * T)) * (d1 - d0) / (a * (Math.exp(-d0 * T) - Math.exp(-d1 * T)));
		assertFalse(r < 1e-3);
		for (int t = 0; t < NT; t++) {
			double x = b * Math.exp(-d1 * Time[t]) + r * a * (Math.exp(-d0 * Time[t]) - Math.exp(-d1 * Time[t])) / (d1 - d0);
			assertEquals(x, Decay[NT + t], 1e-8);
		}
	}

	@Test
	public void secondOrderLinkMultipliesByTarget() {
		double[] p = chain(make(2, new int[][] {{0, 1}}, 3), 1);
		double a = p[0], d0 = p[1], b = p[2], d1 = p[3];
		// In model 1 the input multiplies the target, x' = x (-d1 + r a exp(-d0 t)), which gives
		// x(t) = b exp(-d1 t + r a (1 - exp(-d0 t)) / d0); r again comes from x at time T.
		double r = (Math.log(Decay[2 * NT - 1] / b) + d1 * T) * d0 / (a * (1 - Math.exp(-d0 * T)));
		assertFalse(r < 1e-3);
		for (int t = 0; t < NT; t++) {
			double x = b * Math.exp(-d1 * Time[t] + r * a * (1 - Math.exp(-d0 * Time[t])) / d0);
			assertEquals(x, Decay[NT + t], 1e-8);
		}
	}

	@Test
	public void coarseGridFollowsTheFineSolution() {
		int[][] links = {{0, 1}, {1, 2}, {2, 0}};
		// The same seed gives the same network and starts on both grids; fine keeps the 501-point
		// array because make allocates a new Decay.
		make(3, links, 12).networkKinetics(0);
		double[] fine = Decay;
		NT = 11;
		make(3, links, 12).networkKinetics(0);
		for (int i = 0; i < 3 * NT; i++) {
			// Coarse point i is node i / 11 at step i % 11, with steps 0.5 apart, which is fine
			// point 50 * (i % 11) of that node; for example, i = 12 is node 1 at time 0.5, fine
			// index 501 + 50.
			assertEquals(fine[(i / NT) * 501 + (i % NT) * 50], Decay[i], 1e-3);
		}
	}

	@Test
	public void perturbOneInitialChangesOnlyThatStart() {
		Kinetics G = make(3, new int[][] {{0, 1}, {1, 2}, {2, 0}}, 4);
		G.networkKinetics(0);
		double[] before = {Decay[0], Decay[NT], Decay[2 * NT]};
		// Only node 1's start may change; the starts of nodes 0 and 2 must stay identical.
		G.perturbOneInitial(new Random(5), 1);
		G.networkKinetics(0);
		assertEquals(before[0], Decay[0], 0);
		assertFalse(before[1] == Decay[NT]);
		assertEquals(before[2], Decay[2 * NT], 0);
	}

	@Test
	public void perturbOneKernelChangesOnlyLinksLeavingNode() {
		Kinetics G = make(3, new int[][] {{0, 1}, {1, 2}}, 6);
		G.networkKinetics(0);
		double[] n0 = node(0), n1 = node(1), n2 = node(2);
		// Node 2 has no outgoing link, so perturbing its kernels leaves its own trajectory as it
		// was.
		G.perturbOneKernel(1, new Random(7), 2);
		G.networkKinetics(0);
		assertArrayEquals(n2, node(2), 0);
		// Perturbing node 1 changes the link 1->2: nodes 0 and 1 stay the same and node 2 changes.
		G.perturbOneKernel(1, new Random(7), 1);
		G.networkKinetics(0);
		assertArrayEquals(n0, node(0), 0);
		assertArrayEquals(n1, node(1), 0);
		assertFalse(Arrays.equals(n2, node(2)));
	}

	@Test
	public void knockoutKeepsNodeAtZeroAndCutsItsInfluence() {
		Kinetics G = make(3, new int[][] {{0, 1}, {1, 2}, {2, 0}}, 8);
		G.oneNodeKnockout(new Random(9), 1);
		G.networkKinetics(0);
		// Knocked-out node 1 is zero at every time. Node 2, whose only input comes from node 1,
		// falls by the same ratio each step, as an exponential decay on an even grid would.
		assertArrayEquals(new double[NT], node(1), 0);
		double[] n2 = node(2);
		for (int t = 2; t < NT; t++) {
			assertEquals(n2[1] / n2[0], n2[t] / n2[t - 1], 1e-12);
		}
	}

	@Test
	public void restoreGivesTheSavedKinetics() {
		Kinetics G = make(3, new int[][] {{0, 1}, {1, 2}, {2, 0}}, 10);
		// The second-order run is kept. New kernels and initials from another seed must change it,
		// and restoreKinetics must give it back exactly.
		G.networkKinetics(1);
		double[] saved = Decay.clone();
		Random RC = new Random(11);
		G.setKernels(Rates, 1, RC);
		G.setInitials(RC);
		G.networkKinetics(1);
		assertFalse(Arrays.equals(saved, Decay));
		G.restoreKinetics();
		G.networkKinetics(1);
		assertArrayEquals(saved, Decay, 0);
	}
}

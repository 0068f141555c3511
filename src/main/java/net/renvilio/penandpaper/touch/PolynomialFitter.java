package net.renvilio.penandpaper.touch;

import java.util.Arrays;

/**
 * Least-squares polynomial of a fixed degree through the points added since the last reset.
 * With degree + 1 points it passes through each of them.
 */
public class PolynomialFitter {
	private final int degree;
	// sums[k] holds the sum of x^k, ySums[k] the sum of y * x^k, over the added points
	private final double[] sums;
	private final double[] ySums;
	private double[] coefficients;

	public PolynomialFitter(int degree) {
		this.degree = degree;
		sums = new double[2 * degree + 1];
		ySums = new double[degree + 1];
	}

	public void reset() {
		Arrays.fill(sums, 0);
		Arrays.fill(ySums, 0);
		coefficients = null;
	}

	public void addPoint(double x, double y) {
		double power = 1;
		for (int k = 0; k < sums.length; k++) {
			sums[k] += power;
			if (k <= degree)
				ySums[k] += y * power;
			power *= x;
		}
		coefficients = null;
	}

	public double predict(double x) {
		if (coefficients == null)
			coefficients = solve();
		double result = 0;
		for (int k = degree; k >= 0; k--)
			result = result * x + coefficients[k];
		return result;
	}

	/**
	 * Solves the normal equations by Gaussian elimination with partial pivoting.
	 */
	private double[] solve() {
		int n = degree + 1;
		double[][] a = new double[n][n + 1];
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++)
				a[i][j] = sums[i + j];
			a[i][n] = ySums[i];
		}
		for (int col = 0; col < n; col++) {
			int pivot = col;
			for (int row = col + 1; row < n; row++)
				if (Math.abs(a[row][col]) > Math.abs(a[pivot][col]))
					pivot = row;
			double[] swap = a[col];
			a[col] = a[pivot];
			a[pivot] = swap;
			for (int row = col + 1; row < n; row++) {
				double factor = a[row][col] / a[col][col];
				for (int j = col; j <= n; j++)
					a[row][j] -= factor * a[col][j];
			}
		}
		double[] result = new double[n];
		for (int row = n - 1; row >= 0; row--) {
			double value = a[row][n];
			for (int j = row + 1; j < n; j++)
				value -= a[row][j] * result[j];
			result[row] = value / a[row][row];
		}
		return result;
	}
}

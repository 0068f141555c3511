package net.renvilio.penandpaper.touch;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PolynomialFitterTest {

	/** y = 2 - x + 0.5 x^2 - 0.25 x^3, cut to the given degree. */
	private static double polynomial(int degree, double x) {
		double[] c = { 2, -1, 0.5, -0.25 };
		double y = 0;
		for (int k = degree; k >= 0; k--)
			y = y * x + c[k];
		return y;
	}

	@Test
	public void fitsOfDegreeOneToThreePassThroughTheirPointsAndPredictThePolynomial() {
		for (int degree = 1; degree <= 3; degree++) {
			PolynomialFitter fitter = new PolynomialFitter(degree);
			// a fit before the reset must not leak into the next one, as InkEngine refits per event
			fitter.addPoint(0, 100);
			fitter.predict(0);
			fitter.reset();
			for (int x = 0; x <= degree; x++)
				fitter.addPoint(x, polynomial(degree, x));
			for (int x = 0; x <= degree; x++)
				assertEquals(polynomial(degree, x), fitter.predict(x), 1e-9);
			assertEquals(polynomial(degree, 1.25), fitter.predict(1.25), 1e-9);
			assertEquals(polynomial(degree, 4.5), fitter.predict(4.5), 1e-9);
		}
	}

	@Test
	public void moreThanDegreePlusOnePointsGiveTheLeastSquaresFit() {
		PolynomialFitter line = new PolynomialFitter(1);
		line.addPoint(0, 0);
		line.addPoint(1, 1);
		line.addPoint(2, 0);
		line.addPoint(3, 1);
		// least squares: slope 0.2, intercept 0.2
		assertEquals(0.2, line.predict(0), 1e-9);
		assertEquals(1.2, line.predict(5), 1e-9);
	}
}

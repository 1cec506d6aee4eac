package com.melsavel.android.iamhere;

import android.os.Build;
import android.support.annotation.RequiresApi;

import java.util.Arrays;
import java.util.function.IntToDoubleFunction;
import java.util.stream.IntStream;

import weka.core.matrix.Matrix;
import weka.core.matrix.QRDecomposition;

/**
 * Least-squares polynomial fit built from a Vandermonde matrix and solved by QR decomposition.
 */
public class PolynomialRegression implements Comparable<PolynomialRegression> {
    private final String variableName;
    private int degree;   // degree of the polynomial regression
    private Matrix beta;  // the best-fit parameters of the polynomial regression
    private double sse;   // sum of squared errors
    private double sst;   // total sum of squares

    // Given an array of data points {(x0, y0),  ..., (xn-1, yn-1)},
    // degree d, and variable name, perform a degree d least
    // squares fit
    public PolynomialRegression(double[] x, double[] y, int degree) {
        this(x, y, degree, "n");
    }

    /**
     * The final degree can be lower than requested: it drops by one until the Vandermonde matrix
     * has full rank. For example, x values with only two distinct entries support at most degree
     * 1.
     */
    public PolynomialRegression(double[] x, double[] y, int degree, String variableName) {
        this.degree = degree;
        this.variableName = variableName;
        int n = x.length;

        Matrix X;
        Matrix Y;
        while (true) {
            // build Vandermonde matrix
            double[][] vandermonde = new double[n][this.degree + 1];
            //vandermonde is basically x^0,x,x^2 table
            for (int i = 0; i < n; i++) {
                for (int j = 0; j <= this.degree; j++) {
                    vandermonde[i][j] = Math.pow(x[i], j);
                }
            }
            X = new Matrix(vandermonde);
            // create matrix from vector
            Y = new Matrix(y, n);

            // find least squares solution
            QRDecomposition qr = new QRDecomposition(X);
            if (qr.isFullRank()) {
                beta = qr.solve(Y);
                break;
            }

            // decrease degree and try again
            this.degree--;
        }

        // calculate total sum of squares
        double sumX = 0.0;
        for (int i = 0; i < n; i++) {
            sumX += y[i];
        }
        double average = sumX / n;//average y

        for (int i = 0; i < n; i++) {
            sst += (y[i] - average) * (y[i] - average);
        }
        //residuals -> difference between the fitted values and the observed y
        Matrix residuals = X.times(beta).minus(Y);
        // The squared Euclidean length of the residual vector, i.e. the sum of the squared
        // residuals.
        sse = residuals.norm2() * residuals.norm2();
    }

    // get the beta(i) of the best-fit polynomial regression
    public double beta(int j) {
        // to make -0.0 print as 0.0
        if (Math.abs(beta.get(j, 0)) < 1E-4) return 0.0;
        return beta.get(j, 0);
    }

    // get the degree of the polynomial regression
    public int degree() {
        return degree;
    }

    // return the coefficient of determination R2
    public double R2() {
        // sst is 0 only when all y are equal, and then R2 is defined as 1.
        if (sst == 0.0) return 1.0;   // constant function
        return 1.0 - sse / sst;
    }

    //y = b[0]+b[1]*x+b[2]*x^2
    //uses horner's method (factorise and put constants in reverse order)
    public double predict(double x) {
        // horner's method
        double y = 0.0;
        // For beta 1,2,3 and x=2: ((3·2)+2)·2+1 = 17, which equals 1+2·2+3·4.
        for (int j = degree; j >= 0; j--)
            y = beta(j) + (x * y);
        return y;
    }

    /**
     * For beta {1,-2,3} this gives "3.00 n^2 - 2.00 n + 1.00   (R^2 = …)".
     */
    public String toString() {
        StringBuilder s = new StringBuilder();
        int j = degree;

        // ignoring leading zero coefficients
        while (j >= 0 && Math.abs(beta(j)) < .00001)
            j--;

        // create remaining terms
        while (j >= 0) {
            if (j == 0) s.append(String.format("%.2f ", beta(j)));
            else if (j == 1) s.append(String.format("%.2f %s + ", beta(j), variableName));
            else s.append(String.format("%.2f %s^%d + ", beta(j), variableName, j));
            j--;
        }
        s = s.append("  (R^2 = " + String.format("%.3f", R2()) + ")");

        // replace "+ -2n" with "- 2n"
        return s.toString().replace("+ -", "- ");
    }

    /**
     * Orders by coefficient, starting from the highest degree. A term missing from the
     * lower-degree fit counts as 0.
     */
    public int compareTo(PolynomialRegression that) {
        for (int i = Math.max(this.degree(), that.degree()); i >= 0; i--) {
            double a = 0.0, b = 0.0;
            if (this.degree() >= i) a = this.beta(i);
            if (that.degree() >= i) b = that.beta(i);
            if (Math.abs(a) < 1E-5) a = 0.0;
            if (Math.abs(b) < 1E-5) b = 0.0;
            if (a < b) return -1;
            else if (a > b) return +1;
        }
        return 0;
    }


    // test client
    public static void main1() {

        double[] x = {10, 20, 40, 80, 160, 200};
        double[] y = {100, 350, 1500, 6700, 20160, 40000};

        PolynomialRegression regression = new PolynomialRegression(x, y, 3);
        System.out.println(regression);
    }

    // quadratic fit y = a + b*x + c*x^2 from averaged sums
    @RequiresApi(api = Build.VERSION_CODES.N)
    private static double[] polyRegressionFake(int x[],int y[])
    {
        // Needs API N for streams. Empty input makes the averages NaN. A zero denominator makes b
        // and c infinite or NaN.
        int count = x.length;
        int _x[] = IntStream.range(0, count).toArray();
        double sx = Arrays.stream(x).average().orElse(Double.NaN);
        double sy = Arrays.stream(y).average().orElse(Double.NaN);
        double sx2 = Arrays.stream(x).map(i -> i*i).average().orElse(Double.NaN);
        double sx3 = Arrays.stream(x).map(i -> i*i*i).average().orElse(Double.NaN);
        double sx4 = Arrays.stream(x).map(i -> i*i*i*i ).average().orElse(Double.NaN);
        double sxy = 0.0;
        for(int i=0;i<x.length && i<y.length;i++){
            sxy= sxy+x[i]*y[i];
        }
        sxy=sxy/Math.min(x.length,y.length);
        double sxxy=0.0;
        for(int i=0;i<x.length && i<y.length;i++){
            sxxy= sxxy+x[i]*x[i]*y[i];
        }
        sxxy=sxxy/Math.min(x.length,y.length);
        double xx = sx2 - sx*sx;
        double xy = sxy - sx*sy;
        double xx2 = sx3 - sx*sx2;
        double x2x2 = sx4 - sx2*sx2;
        double x2y = sxxy - sx2*sy;
        double denominator = x2x2*xx - xx2*xx2;
        double b = (xy*x2x2 - x2y*xx2) / denominator;
        double c = (x2y*xx - xy*xx2) / denominator;
        double a = sy - sx*b - sx2*c;
        IntToDoubleFunction fn = value -> a + b * value + c * value * value;

        System.out.println("y = " + a + " + " + b + "x + " + c + "x^2");
        System.out.println(" Input  Approximation");
        System.out.println(" x   y     y1");
        for (int i = 0; i < count; i++)
           try{ System.out.printf("%2d %3d  %5.1f\n", x[i], y[i], fn.applyAsDouble(x[i]));}catch(Exception e){}
        return new double[]{a, b, c};
    }
}

/*
 * Fits curves to paired x/y samples with Apache Commons Math's least-squares PolynomialCurveFitter
 * and scores each fit with a coefficient of determination (R2). Polynomial fits go straight
 * through polynomialCurveFitting. Logarithmic fits first map x to log10(x). Power fits take
 * natural logs of both axes, fit a straight line and exponentiate the intercept. Outlier search
 * drops samples one at a time, each time the one whose removal gives the best power-fit R2, until
 * a threshold is met. The shared singleton carries only the maximum degree that
 * getBestPolynomialCurveFitting tries.
 */
package com.velriren;

import java.util.ArrayList;
import java.util.Comparator;

import org.apache.commons.math3.fitting.PolynomialCurveFitter;
import org.apache.commons.math3.fitting.WeightedObservedPoints;

public class CurveFittingHelper {
	
	/**
	 * Highest degree tried by getBestPolynomialCurveFitting; with the default 3, degrees 1, 2 and
	 * 3 are fitted.
	 */
	private int MAX_POLYNOMIAL_FIT = 3;
	private static CurveFittingHelper sCurveFittingHelper ;
	private CurveFittingHelper(){}
	public void setMaxPolynomial(int max){MAX_POLYNOMIAL_FIT = max;}
	/**
	 * Lazily creates one shared instance, so setMaxPolynomial on it changes the degree limit for
	 * every caller.
	 */
	public static CurveFittingHelper getInstance(){
		if(sCurveFittingHelper==null){
			sCurveFittingHelper = new CurveFittingHelper();
		}
		return sCurveFittingHelper;
	}
	/**
	 * coefficients come from the fitter in ascending order: index 0 is the constant term and index
	 * k multiplies x^k.
	 */
	public static class PolynomialFittingResult{
		double [] coefficients;
		int polynomial;
		double determination;
		@Override
		public String toString(){
			String out = "y= ";
			int p = polynomial;
			// Walks from the highest index down while p counts down from polynomial, so
			// coefficients.length must be polynomial+1 for the exponents to line up; degree 1 with
			// {100, 5} prints "y= 5.0x^1 + 100.0".
			for(int i=coefficients.length-1 ; i>=0 ; i--){
				if(p!=0)
					out += (coefficients[i]+"x^"+p+" + ");
				else
					out += coefficients[i];
				p--;
			}
			out +=(", R2 = "+determination);
			return out;
		}
		/**
		 * Evaluates the polynomial term by term with Math.pow; coefficients {100, 5}, degree 1 and
		 * input 5 give 5*5 + 100 = 125.
		 */
		public double predict(double input){
			double output =0d;
			int p = polynomial;
			for(int i=coefficients.length-1 ; i>=0 ; i--){
				output += Math.pow(input, p) * coefficients[i];
				p--;
			}
			return output;
		}
	}
	
	/**
	 * coefficients[0] holds the already exponentiated multiplier a and coefficients[1] the
	 * exponent b of y = a * x^b.
	 */
	public static class PowerFittingResult{
		double [] coefficients;
		double determination;
		public String toString(){
			String out = "y= ";
			out += (coefficients[0]+" * x^"+coefficients[1]);
			out +=(", R2 = "+determination);
			return out;
		}
		public double predict(double input){
			double output =Math.pow(input, coefficients[1]) * coefficients[0];
			return output;
		}
	}
	/**
	 * Returns 1 - RSS/TSS, measured against the mean of orig; pred must be at least as long as
	 * orig. When every orig value equals the mean, TSS is zero and -1 is returned instead of
	 * dividing. For orig {1,2,3} and pred {1,2,4}: mean 2, TSS 2, RSS 1, R2 0.5.
	 */
	private double calcDetermination(double [] orig , double[] pred){
		double sumOrig = 0d;
		double meanOrig = 0d;
		double totalSumofSquaresOrig = 0d;
		double residualSumOfSquares =0d;
		for(int i=0;i<orig.length;i++){
			sumOrig += orig[i];
		}
		meanOrig = sumOrig/orig.length;
		for(int i=0;i<orig.length;i++){
			totalSumofSquaresOrig += (meanOrig-orig[i])*(meanOrig-orig[i]);
			residualSumOfSquares += (orig[i]-pred[i])*(orig[i]-pred[i]);
		}
		if(totalSumofSquaresOrig==0){
			return -1;
		}
		return 1-residualSumOfSquares/totalSumofSquaresOrig;
	}

	/**
	 * Linear fit of exp(y) = a + b*x; y is replaced by exp(y) in place.
	 */
	public static double[] logFitting(double[] x, double[] y) {
		// Slots hold intercept, slope, sample count, count minus two, and R2.
		double[] result = new double[5];
		int size = x.length;

		double xmean = 0.0;
		double ymean = 0.0;
		double rss = 0d;
		double tss = 0d;
		for (int i = 0; i < size; ++i) {
			xmean += x[i];
			// Overwrites the caller's array, so y holds exp(y) after the call.
			y[i] = Math.exp(y[i]);
			ymean += y[i];
		}

		xmean /= size;
		ymean /= size;

		double b = 0.0;
		double b0 = 0.0;
		double b1 = 0.0;
		double sumx2 = 0.0;
		double sumxy = 0.0;

		for (int i = 0; i < size; ++i) {
			sumx2 += ((x[i] - xmean) * (x[i] - xmean));
			sumxy += ((y[i] - ymean) * (x[i] - xmean));
		}

		// Ordinary least-squares slope; if all x are equal, sumx2 is zero and b becomes infinite
		// or NaN.
		b = sumxy / sumx2;
		b0 = ymean - b * xmean;
		b1 = b;
		for (int i = 0; i < size; ++i) {
			rss += (y[i] - (b0 + b1 * x[i])) * (y[i] - (b0 + b1 * x[i]));
			tss +=(y[i]-ymean)*(y[i]-ymean);
		}

		// Adjusted by degrees of freedom: residual variance over n-2 divided by total variance
		// over n-1; with two samples the n-2 divisor is zero.
		double r2 = (1.0 - (rss / (size - 1 - 1)) / ((tss / (size - 1))));
		System.out.println("\ufffd\ufffd\ufffd\ufffd\u03f5\ufffd\ufffd" + r2);
		System.out.println("a = " + b0 + ";" + "b= " + b1);
		result[0] = b0;
		result[1] = b1;
		result[2] = x.length;// sample count
		result[3] = x.length - 2; // residual degrees of freedom
		result[4] = r2;
		return result;
	}
	/**
	 * <pre>
	 * y = aX + b  (polynomial == 1 )
	 * y = aX^2 + bX + c (polynomial == 2 )
	 * y = aX^3 + bX^2 + cX + d (polynomial == 3)
	 * </pre>
	 */
	public PolynomialFittingResult polynomialCurveFitting(double [] x, double [] y,int polynomial){
		
		// Null, empty or mismatched inputs give null rather than an exception.
		if(x==null || y==null || x.length==0 || y.length==0 || x.length!=y.length){
			return null;
		}
		
		WeightedObservedPoints  wop = new WeightedObservedPoints();
		for(int i=0;i<x.length;i++){
			wop.add(x[i], y[i]);
		}
		
		PolynomialFittingResult result = new PolynomialFittingResult();
		
		// The fit returns polynomial+1 coefficients.
		PolynomialCurveFitter fitter = PolynomialCurveFitter.create(polynomial);
		double [] coefficients = fitter.fit(wop.toList());
		double [] predicts  =new double[y.length];
		result.coefficients = coefficients;
		result.polynomial = polynomial;
		
		for(int i =0;i<predicts.length;i++){
			predicts[i] = result.predict(x[i]);			
		}
		// R2 is measured against the original y, with each x predicted by the fitted result.
		result.determination = calcDetermination(y, predicts);
		return result;
	}
	/**
	 * Fits y against log10(x), so the returned coefficients and predict expect log10 of x as
	 * input, not x itself; non-positive x give NaN or -Infinity.
	 */
	public PolynomialFittingResult getLogarithmicCurveFitting(double [] x , double[] y , int degree){
		double [] logx = new double[x.length];
		for(int i=0;i<x.length;i++){
			logx[i] = Math.log10(x[i]);
		}
		return polynomialCurveFitting(logx, y, degree);
	}
	/**
	 * Fits ln(y) = ln(a) + b*ln(x) as a straight line, so x and y must be positive and y at least
	 * as long as x; no null or length check is made here.
	 */
	public PowerFittingResult getPowerCurveFitting(double [] x, double [] y){
		double [] logx = new double[x.length];
		double [] logy = new double[x.length];
		for(int i=0;i<x.length;i++){
			logx[i] = Math.log(x[i]);
			logy[i] = Math.log(y[i]);
		}
		WeightedObservedPoints wop = new WeightedObservedPoints();
		for(int i=0;i<x.length;i++){
			wop.add(logx[i],logy[i]);
		}
		PowerFittingResult result = new PowerFittingResult();
		PolynomialCurveFitter fitter = PolynomialCurveFitter.create(1);
		double [] coefficients = fitter.fit(wop.toList());
		double [] predicts  =new double[y.length];
		result.coefficients = coefficients;	
		// Turns the fitted intercept ln(a) into a, so predict can compute a * x^b directly;
		// intercept 0.693 and slope 2 give roughly y = 2 * x^2.
		result.coefficients[0]  = Math.exp(result.coefficients[0]);
		for(int i = 0; i<predicts.length; i++){
			// R2 is computed in log space, comparing ln of each prediction with ln(y).
			predicts[i] = Math.log(result.predict(x[i]));
		}
		result.determination = calcDetermination(logy, predicts);
		return result;
	}

	/**
	 * One leave-one-out candidate: the removed point (x, y), the power fit of the remaining
	 * samples, and those remaining arrays.
	 */
	class WithOutFittingData{
		double x=0;
		double y=0;
		PowerFittingResult r = null;
		double [] xtemp;
		double [] ytemp;
	}

	/**
	 * Copies every element except the one at index, which must lie inside the array.
	 */
	private double [] removeIndex(double[]x, int index){
		double []out = new double [x.length-1];
		int j=0;
		for(int i=0;i<x.length;i++){
			if(i!=index){
				out[j++]= x[i];
			}
		}
		return out;	
	}
	private double [] removeIndex(double[]x, double value){
		double []out = new double [x.length-1];
		int j=0;
		for(int i=0;i<x.length;i++){
			if(x[i]!=value){
				out[j++]= x[i];
			}
		}
		return out;
	}
	/**
	 * Builds one power fit for each way of dropping a single sample, n fits in all, and returns
	 * the candidate whose remaining data fits best; needs at least one sample.
	 */
	private WithOutFittingData getMostOuterData(double [] x , double [] y){
		ArrayList<WithOutFittingData> testData = new ArrayList<>();
		for(int i=0;i<x.length;i++){
			double [] xtemp = removeIndex(x, i);
			double [] ytemp = removeIndex(y, i);
			WithOutFittingData data = new WithOutFittingData();
			data.x = x[i];
			data.y = y[i];
			data.r = getPowerCurveFitting(xtemp,ytemp);
			data.xtemp = xtemp;
			data.ytemp = ytemp;
			testData.add(data);
		}
		testData.sort(new Comparator<WithOutFittingData>() {
			@Override
			public int compare(WithOutFittingData o1, WithOutFittingData o2) {
				// Sorts by R2, highest first.
				return Double.compare(o2.r.determination, o1.r.determination);
			}
		});
		return testData.get(0);
	}
	/**
	 * Greedily drops one point per round and returns the dropped points in removal order once the
	 * reduced set reaches thresDeterminate. Returns null both when the full data already meets the
	 * threshold and when the set shrinks to two points without meeting it.
	 */
	public ArrayList<WithOutFittingData> getErrorPowerCuvreFitting(double [] x , double [] y, double thresDeterminate) {
		PowerFittingResult r =getPowerCurveFitting(x, y);
		if(r.determination>=thresDeterminate){
			return null;
		}
		ArrayList<WithOutFittingData> needIgnore = new ArrayList<>();
		WithOutFittingData data = getMostOuterData(x,y);
		while(data.xtemp.length>2){
			if(data.r.determination>=thresDeterminate){
				needIgnore.add(data);
				for(WithOutFittingData d:needIgnore){
					System.out.println("IGNORE BAD VALUE:"+d.y+", "+d.x);
					System.out.println("AFter IGNORE R2:"+d.r.determination);
				}
				return needIgnore;
			}else{
				needIgnore.add(data);
			}
			data = getMostOuterData(data.xtemp, data.ytemp);
		}
		return null;
	}
	/**
	 * Tries every degree from 1 to MAX_POLYNOMIAL_FIT and keeps the highest R2; only a strictly
	 * larger R2 replaces best, so a tie keeps the lower degree.
	 */
	public PolynomialFittingResult getBestPolynomialCurveFitting(double [] x , double [] y){
		PolynomialFittingResult best = null;
		for(int p =1 ; p<=MAX_POLYNOMIAL_FIT; p++){
			PolynomialFittingResult r = polynomialCurveFitting(x, y,p);
			if(best==null ||best.determination<r.determination ){
				best = r;
			}
		}
		return best;
	}
	public PolynomialFittingResult getBestPolynomialCurveFitting(ArrayList<Double> x,ArrayList<Double>y){
		return getBestPolynomialCurveFitting(Util.listToArray(x), Util.listToArray(y));
	}
	
	/**
	 * Samples y = 5x + 100 at x = 0..4, so a linear fit reproduces the data and predict(5) should
	 * be near 125.
	 */
	public static void testCurveFitting(){
		CurveFittingHelper pa = getInstance();
		double [] x = new double[5];
		double []y = new double[5];
		for(int i=0;i<x.length;i++){
			x[i] = i;
			y[i] =(5*i+100);
		}
		PolynomialFittingResult r = pa.getBestPolynomialCurveFitting(x,y);
		System.out.println("BEST CURVE FIT :"+r);
		System.out.println("PRED while x =5 :"+r.predict(5));

	}
	public static void main(String [] ar){
		testCurveFitting();
	}
}

/*
 * Trains a binary Gaussian process classifier and scores it on held-out rows, reporting per-pass
 * test error, likelihood and F score. main calls parseArgs to collect file paths, then readData
 * loads the training matrix (dense text or Matrix Market sparse) and targets into X, t, D and N,
 * and crossValidate shuffles the rows into folds and calls traingp on each. traingp builds RBF or
 * cosine kernels through createKernelBinary, inverts the training kernel, and repeats a
 * latent-mean update, turning predictive means and variances into a class probability for each
 * test row. The element-wise helpers (normal density and distribution, clamped logarithms, row
 * sums of squares) serve traingp and the kernels.
 */
package brideRen;

import distributions.CDF_Normal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.uib.cipr.matrix.DenseCholesky;
import no.uib.cipr.matrix.DenseMatrix;
import no.uib.cipr.matrix.DenseVector;
import no.uib.cipr.matrix.Matrices;
import no.uib.cipr.matrix.Matrix;
import no.uib.cipr.matrix.Vector;
import no.uib.cipr.matrix.io.MatrixInfo;
import no.uib.cipr.matrix.io.MatrixVectorReader;
import no.uib.cipr.matrix.sparse.CompDiagMatrix;
import no.uib.cipr.matrix.sparse.CompRowMatrix;

/**
 * Instances carry state between calls: readData fills X, t, D and N (and sometimes Xtest and
 * tTest) for crossValidate to split, while traingp takes its data from its arguments and leaves
 * the training kernel in K.
 */
public class GaussianProcess 

// gaussian process binary classification

{

	// variables
	
	private String outputfile = "GPout.txt";
	/**
	 * Paths stay null until parseArgs or a setter assigns them; the get...File methods turn null
	 * into a null File, which readData treats as absent.
	 */
	private String testXfile  = null; 
	private String testtfile  = null;
	private String trainXfile = null;
	private String traintfile = null;
	
	/**
	 * Set true by readData when no test data file is given, and once true it stops readData from
	 * reading any test matrix or test targets.
	 */
	private boolean XVALIDATE = false;
	private int XVFolds = 10; // cross-validation folds, set with -xv
	/**
	 * Written by readTarget as the number of times a target exceeded every earlier one, counting
	 * from 0; targets -1 and 1 give 1.
	 */
	private int C = 0; // number of classfications;
	/**
	 * D and N are the row and column counts of X, set by readData and used by crossValidate to
	 * size each fold.
	 */
	private int D = 0; // number of documents;
	private int N = 0; // number of features;
	
	/**
	 * X, t, Xtest and tTest are public, so callers can assign them directly instead of going
	 * through readData.
	 */
	public Matrix X     = null;
	public Matrix Xtest = null;
	
	public DenseVector t 	  = null;
	public DenseVector tTest  = null;

	/**
	 * The training kernel from the latest traingp call, with 1 already added to its diagonal.
	 */
	private Matrix K = null;
	
	/**
	 * A single decoder, shared by all instances, turns the mapped bytes of each text input into
	 * characters for readTarget and readDataDense.
	 */
	private static Charset charset = Charset.forName("ISO-8859-15");
	
	private static CharsetDecoder decoder = charset.newDecoder();
	
	/**
	 * Progress messages print only when verbose equals MAX_VERBOSE; parseArgs sets it on -verbose.
	 */
	private int verbose = 0;
	private static int MAX_VERBOSE = 1;
	
	/**
	 * Kernel codes accepted by createKernelBinary; any other value makes it return null.
	 */
	public static int COSINE = 2;
    public static int RBF    = 1;
	
	// constructor
	public GaussianProcess()
	{

	}

    // train gaussian process
    public GPResult traingp(Matrix trainX, Vector traint, Matrix testX, Vector testt, int kernel, double theta, boolean ALLITS)
    {

    	// start
        if (verbose == MAX_VERBOSE){System.out.println("Starting: gp");}
        
        // see if testt exists
        boolean test = true;
        // Test targets are optional: with testt null, probabilities are still computed for every
        // test row, but no likelihood or metric is.
        if (testt == null){test=false;}

        // parameters
        int numIts = 20;          // maximal training iterations
        // Overwritten with maxPI*p2 before every comparison, so the 0.4 start never reaches a
        // comparison or res.cutOff.
        double pTMargin = 0.4;    // probability value used for training purposes
        
    	int trainD = trainX.numRows();

    	// Y's random start is never read: the loop always runs at least once and sets Y from M
    	// before using it.
    	Vector Y = new DenseVector(trainD);
    	randomise(Y);

    	// One latent value per training row, started uniform in [0, 1) from Math.random, so
    	// results differ between runs.
    	Vector M = new DenseVector(trainD); // the mean value
    	randomise(M);

    	GPResult res = new GPResult();

    	// A diagonal identity, added only to the copy of K that is factorised for the
    	// positive-definiteness check.
    	CompDiagMatrix In = new CompDiagMatrix(trainD,trainD);
    	diag(In,1.0);       
    	
    	// start training
    	
    	//  Covariance matrices for the training set
    // ----------------------------------------------------
    	K = createKernelBinary(trainX,trainX,kernel,theta);
    	// Adds 1 to each diagonal entry of K in place; this K is the one inverted, so iK is the
    	// inverse of kernel plus identity.
    	K.add(Matrices.identity(trainD).scale(1.0));
    	
    	// Upper-triangular Cholesky of K with a further 1 on its diagonal, factorised from a copy
    	// so K keeps its values; when it fails isSPD is false and traingp returns res with none of
    	// its fields set here.
    	DenseCholesky dc = new DenseCholesky(trainD,true);   
    	dc.factorize(K.copy().add(In));

    	// check if kernel is posdef
        if (!dc.isSPD()){System.err.println("Error: kernel not positive definite"); return res;}

        // invert kernel
        if (verbose == MAX_VERBOSE){System.out.println("Starting: inverting kernel");}
    	DenseMatrix iK = Matrices.identity(trainD);
    	DenseMatrix I  = Matrices.identity(trainD);
        K.solve(I, iK);
        if (verbose == MAX_VERBOSE){System.out.println("Done: inverting kernel");}
        
    	//  Test Data stuff
    	if (verbose == MAX_VERBOSE){System.out.println("Starting: test data kernels");}
    	
    	// mult overwrites Ki, so its identity start only fixes the size.
    	DenseMatrix Ki = Matrices.identity(trainD);
    	K.mult(iK,Ki);
    	
    	Matrix Ktest;
    	
    	// One row per training row and one column per test row: entry (i,j) compares training row
    	// i with test row j.
    	Ktest = createKernelBinary(trainX,testX,kernel,theta);     // the test kernel for the test points

    	Matrix KtestSelf;

    	// Only the diagonal is read, at S; for RBF each diagonal entry is exp(0) = 1 up to
    	// rounding.
    	KtestSelf = createKernelBinary(testX,testX,kernel,theta);  // k,diag(k(x,x))
    	
    	// temp receives Ktestᵀ·iK (test rows by training rows) and temp2 receives temp·Ktest (test
    	// by test), so both are sized here to match.
    	Matrix temp  = new CompDiagMatrix(Ktest.numColumns(),iK.numColumns());
    	Matrix temp2 = new CompDiagMatrix(Ktest.numColumns(),Ktest.numColumns());

    	Ktest.transAmult(iK,temp);
    	
    	temp.mult(Ktest,temp2);
    	
    	// Negating temp2 lets S be formed by a plain add.
    	temp2.scale(-1.0);

    	// Each test row's predictive variance k(x,x) − kᵀK⁻¹k, where K is the training kernel plus
    	// identity.
    	Vector S = getDiag(KtestSelf).add(getDiag(temp2));

        // start loop    		
        if (verbose == MAX_VERBOSE){System.out.println("Done: test data kernels");}
        
        double predLikePrev = -1000.0;	
        double predLike = 0;	

		// Rewritten on every pass and returned as res.predictions, so it always holds the last
		// pass's probabilities even when the metrics come from an earlier pass.
		double PI[] = new double[S.size()];
		
		int iterations = 0;
	// Runs at least 3 and at most numIts passes; past 3 it goes on only while the test likelihood
	// rises, unless ALLITS. Without test targets predLike stays 0, so 0 < 0 fails after exactly 3
	// passes (numIts with ALLITS).
	while ((ALLITS || iterations < 3 || (predLikePrev < predLike)) && (iterations < numIts) ) { // iterate
    	 
    	     Vector P = new DenseVector(M.size());  
    	  
             for (int i=0;i<M.size();i++){
            	 // P_i = t_i·φ(t_i M_i)/Φ(t_i M_i), the slope of the log probit likelihood; with
            	 // M_i = 0, t_i = 1 gives 0.3989/0.5 ≈ 0.798 and t_i = −1 gives −0.798.
            	 P.set(i, (traint.get(i) * normpdf(traint.get(i) * M.get(i)) / normcdf(traint.get(i)*M.get(i))));
            	}
    	        
             // The latent mean is updated as M = Ki*(M+P), where Ki is the product K*iK formed
             // before the loop; the sum is a copy, as mult clears its output first.
             Ki.mult(M.copy().add(P),M);
             
             // Taken after the update, so Y is the new M plus the same P.
             Y = M.copy().add(P);

    	      // Ptest = Yᵀ·iK·Ktest gives one predictive mean per test row. The local C declared
    	      // next hides the class-count field C for the rest of the loop body.
    	      Matrix Ptest = new DenseMatrix(1, Ktest.numColumns());
    	      DenseMatrix C = new DenseMatrix(1, iK.numColumns());
    	      
    	      new DenseMatrix(Y).transAmult(iK,C);
    	      
    	      C.mult(Ktest,Ptest);

    	      double testErr  = 0;

    	      // calculate the test set prediction likelihood
    	      double p1 = 0;
    	      double p2 = 0;

    	      // Each pass copies predLike into predLikePrev before recomputing it, so the loop
    	      // test compares a pass with the one before.
    	      predLikePrev = predLike;
    	      predLike     = 0;

    	     // p1 is the share of training targets equal to 1 and p2 the share of all others; both
    	     // depend only on traint, so they are the same on every pass.
    	     for(int i=0;i<traint.size();i++)
    	     {
    	      if (traint.get(i) == 1){p1++;} else {p2++;}
    	     }

    	     p1 = p1 / traint.size();
    	     p2 = p2 / traint.size();

    	     // Binary entropy in bits of the training class split; 30 positives in 100 give H =
    	     // −0.3·log2 0.3 − 0.7·log2 0.7 ≈ 0.881.
    	     double H = -p1 * safelog2(p1) - p2 * safelog2(p2);
    	    
    	     double tp = 0;
    	     double fp = 0;
    	     double fn = 0;
    	     double tn = 0;
    	     
    	     // Updated only when test targets exist; only maxPI is used, to set the cut-off.
    	     double maxPI = 0;
    	     double minPI = 1;
    	     
    	     for (int i=0;i<S.size();i++)
    	     {    	            	    		    		 
    	      // Probit of the mean over the square root of variance plus 1; mean 1 and S = 3 give
    	      // Φ(1/√4) = Φ(0.5) ≈ 0.69.
    	      double  pi = normcdf(Ptest.get(0, i) / Math.sqrt(S.get(i)+1)); 
    	      
    	      PI[i] = pi;
    	      
    	      if (test)	 
    	      {
  
    	      double ti = testt.get(i);
             
    	      // Adds the log2 probability given to the true class (pi for ti = 1, 1 − pi for ti =
    	      // −1) plus H; a probability of 0 counts as about −664 through safelog2.
    	      predLike += 0.5*(ti+1) * safelog2(pi) + 0.5*(1-ti) * safelog2(1-pi) + H;
               
    	      if (pi > maxPI){maxPI = pi;};
    	      if (pi < minPI){minPI = pi;};
    	      
    	      } // end test condition
              	     
    	    } // end iterating over Svec
    	  
    	     // The average is the mean log2 likelihood plus H, since H was added once per test
    	     // row.
    	     if (test) {predLike = predLike / testt.size();}

    	     // Metrics are computed only when test targets exist; otherwise every result field is
    	     // set to 0. Once predLike stops improving, the previous iteration's metrics stay.
    	     if ((test) && ( (ALLITS || iterations < 3) || (predLikePrev < predLike))) // if not converged....
    	     {

    	    /// Determine the cut-off threshold for pi
    	    pTMargin = maxPI*p2; 
    	    
    	    // The cut-off scales the top probability by the share of non-positive training
    	    // targets, e.g. maxPI 0.9 and p2 0.7 give 0.63; a row counts as positive when pi
    	    // exceeds it.
    	    for (int i=0;i<S.size();i++)
   	     {
    	    	double ti = testt.get(i);
        	    double pi = PI[i];
        	    
    	        // A target other than 1 scored positive is a false positive, and one other than −1
    	        // scored negative is a false negative; tp and tn need exactly 1 or −1, so any
    	        // other label can only count as an error.
    	        if ( (pi > pTMargin) && (ti != 1) ){ testErr+=1; fp+=1;}
    	        else if ( (pi <= pTMargin) && (ti != -1) ){ testErr+=1; fn+=1;}
    	        else if ( (pi > pTMargin) && (ti == 1) ){tp+=1;}
    	        else if ( (pi <= pTMargin) && (ti == -1) ){tn+=1;}
    	        
     	     }
    	    
    	    double precision;
    	    double recall;
    	    double Fscore;
    	    
    	    // A zero denominator is replaced by 1, so with no predicted positives precision is 0
    	    // rather than NaN; recall and F follow the same rule.
    	    precision = tp / ((tp+fp)==0 ? 1 : (tp+fp));
    	    recall    = tp / ((tp+fn)==0 ? 1 : (tp+fn));
    	    Fscore    = 2*precision*recall / ((precision+recall)==0 ? 1 : (precision+recall));
    	    
    	    // Error as a percentage of test rows: 5 errors in 50 rows give 10.
    	    testErr = 100 * testErr / testt.size();

    	     System.out.println((iterations+1)+": TestError "+round(testErr,4)+"\t\t predLike "+round(predLike,4)+"\t\t Fscore "+round(Fscore,4));
    	     
    	    res.testError = testErr;
    	    res.precision = precision;
    	    res.recall    = recall;
    	    res.fScore    = Fscore;
    	    // cutOff records the threshold these counts used, so the returned predictions can be
    	    // labelled the same way.
    	    res.cutOff    = pTMargin;
    	   
    	   } else if (!test)
    	   {
      	    res.testError = 0;
        	    res.precision = 0;
        	    res.recall    = 0;
        	    res.fScore    = 0;
        	    res.cutOff    = 0;
    	   }
  
             iterations++;

    	 } // end interations

	// numExamples counts test rows whether or not targets exist; testValues is set only when they
	// do and refers to the very Vector passed in.
	res.numExamples = testX.numRows();
    res.predictions = PI;
    	
    if (test)
    {
     res.testValues = testt;	 
    }
	
    
	return res;
	
    } // end train


// create a kernel matrix (binary)
// -----------------------------------------------------

    Matrix createKernelBinary(Matrix X, Matrix Y, int kernel, double theta)
    {        
     
     // The result has one row per row of X and one column per row of Y, so both must have the same
     // number of columns; theta scales the squared distance for RBF and plays no part in the
     // cosine kernel.
     int mx = X.numRows();
     int my = Y.numRows();
     
     if (kernel == RBF) // for RBF kernel
     {
     // The RBF case sums θ‖x_i‖² + θ‖y_j‖² − 2θ·x_i·y_j = θ‖x_i − y_j‖² entry by entry, then exp
     // negates it, giving exp(−θ‖x_i − y_j‖²); θ = 0.01 and squared distance 100 give e^−1 ≈
     // 0.368.
     Matrix X2 = new DenseMatrix(mx,my);    
     sumSquare(X,X2);
     X2.scale(theta);     
     
     Matrix Y2 = new DenseMatrix(mx,my);
     sumSquareTrans(Y,Y2);
     Y2.scale(theta);
     
     X2.add(Y2);
     
     Y2 = new DenseMatrix(mx,my);
     // transBmult forms X·Yᵀ, the dot products of every row pair, in a fresh matrix reusing the Y2
     // name.
     X.transBmult(Y,Y2);
     Y2.scale(-2*theta);     
     
     X2.add(Y2);
     exp(X2);      
     
     return(X2);
     }
     
     if (kernel == COSINE) // for COSINE kernel
     {
       // expensive operations
       Matrix K  = new DenseMatrix(mx,my);     
       // K2 receives the outer product of the two magnitude columns, so entry (i,j) is
       // ‖x_i‖·‖y_j‖, and dotDivide turns the dot products into cosines; a row of all zeros gives
       // 0/0, which is NaN for Java doubles.
       Matrix K2 = new DenseMatrix(mx,my);
       
       Matrix X2 = new DenseMatrix(mx,1);     
       Matrix Y2 = new DenseMatrix(my,1);     
       
       sqrtSumSquare(X,X2); // row magnitudes of X
       sqrtSumSquare(Y,Y2); // row magnitudes of Y
      
       X2.transBmult(Y2,K2); // products of the magnitudes of X and Y
       X.transBmult(Y,K);    // inner product (non-normalised) of X and Y
      
       dotDivide(K,K2);  
       
      return(K);
     }
     
     
     return null;
    }    


// *****************************************************************************************************************************
// -----------------------------------------------------------------------------------------------------------------------------

    // routine for n-fold cross validation
    
    void crossValidate(int numFolds)
    {
     
    // Needs X, t, D and N from readData; after one shuffle each fold tests on one block, trains on
    // the rest with an RBF kernel at θ = 0.01, prints its metrics, and the mean test error and F
    // score follow.
    double totalError = 0; 
    double totalF     = 0;
    
    
    if (D < numFolds){System.err.print("Error: number of documents has to be larger than the number of cross validation folds");   
      return;
    }    
    
    // Each fold gets D / numFolds rows and the last also takes the remainder: D = 23 with 5 folds
    // gives blocks of 4, 4, 4, 4 and 7.
    int partSize = D / numFolds;
    int extra    = D - numFolds*partSize; // if D is not whole integer of numFolds    
    
    Integer[] array = new Integer[D]; // random array of indices
    
    for (int j=0;j<D;j++){ array[j] = j; } 
    
    // Arrays.asList is backed by the array, so shuffling the list permutes array itself; the split
    // changes on every call.
    Collections.shuffle(Arrays.asList(array)); // randomise 
    
    int sectionStart = 0;
    int sectionEnd   = 0;
    
    for (int n=0;n<numFolds;n++) // looping over folds:
    {    
     
     System.out.println("Fold: "+n);
        
     sectionStart = sectionEnd;
     sectionEnd   = sectionStart + partSize;
     
     // sectionEnd + extra equals D only when sectionEnd = numFolds·partSize, that is, on the last
     // fold.
     if (sectionEnd+extra == D){sectionEnd += extra;} // only add extra on last fold
     
     int range  = sectionEnd - sectionStart; 
     
     DenseMatrix testX  = new DenseMatrix(range,   N);     
     DenseMatrix trainX = new DenseMatrix(D-range, N);     
     
     DenseVector testt  = new DenseVector(range);     
     DenseVector traint = new DenseVector(D-range);     
            
     int tcount = 0;
     int traincount = 0; 
     // Rows are copied entry by entry through the shuffled index, so the fold matrices are dense
     // whatever form X has.
     for (int j=0;j<D;j++)
     {
       if ( (j>=sectionStart) &&  (j<sectionEnd) ){ // test set
         testt.set(tcount, t.get(array[j]));
       for (int i=0;i<N;i++){testX.set(tcount,i,X.get(array[j], i));}
       tcount++;         
       } else
       {// train set   
       traint.set(traincount, t.get(array[j]));         
      for (int i=0;i<N;i++){ trainX.set(traincount,i,X.get(array[j], i));}
      traincount++;
      }
     } 
           
     // With ALLITS false, each fold stops after 3 passes or once its test likelihood falls.
     GPResult r = traingp(trainX, traint, testX, testt, RBF, 0.01, false);

    System.out.println("Test Error: "+r.testError);
    System.out.println("F Score   : "+r.fScore);
    System.out.println("Precision : "+r.precision);
    System.out.println("Recall    : "+r.recall);    
    
    // The averages divide by numFolds, so each fold counts equally whatever its size.
    totalError += r.testError;
    totalF     += r.fScore;
    } // end loop over folds
    
    System.out.println("Average Error  : "+totalError/numFolds);
    System.out.println("Average F Score: "+totalF/numFolds);
    
    }// end function
    
// *****************************************************************************************************************************
// -----------------------------------------------------------------------------------------------------------------------------
    // round
    double round(double value, int decimalPlace)
    {
      // Scales by 10^decimalPlace, rounds to the nearest long and scales back: 3.14159 with 4
      // places gives 31416 / 10000 = 3.1416; zero or negative places round to a whole number.
      double power_of_ten = 1;
      while (decimalPlace-- > 0)
       power_of_ten *= 10.0;
      return Math.round(value * power_of_ten)
           / power_of_ten;
    }
    
    // definitions of distributions   
    
    double normcdf(double x)
    {
    	// Inputs below −10 are raised to −10 before CDF_Normal.normp is called, so all of them
    	// give the value at −10.
    	double thresh = -10;
    	if (x < thresh){x = thresh;}
    	return CDF_Normal.normp(x);
    }

    /**
     * The vector forms copy x and overwrite each entry of the copy, leaving the input unchanged.
     */
    Vector normcdf(Vector x)
    {
      Vector t = x.copy();
     
      int m = x.size();      
      
      for(int i=0;i<m;i++)
      {
        t.set(i,normcdf(x.get(i)));
      }
      
      return t;
    }
    
    Vector normpdf(Vector x,double mu,double sigma)
    {
      Vector t = x.copy();
     
      int m = x.size();      
      
      for(int i=0;i<m;i++)
      {
        t.set(i,normpdf(x.get(i),mu,sigma));
      }
      
      return t;
    }

    Vector normpdf(Vector x)
    {
      Vector t = x.copy();
     
      int m = x.size();      
      
      for(int i=0;i<m;i++)
      {
        t.set(i,normpdf(x.get(i)));
      }
      
      return t;
    }    

    double normpdf(double x)
    {
      return normpdf(x, 0.0, 1.0);
    }

    double normpdf(double x, double mu, double sigma)
    {
    	// x is clamped to [−35, 35] whatever mu and sigma are; with mu = 0 and sigma = 1 the
    	// smallest result is about e^−612.5, still above zero.
    	double thresh = 35;
    	if (x < -thresh){x = -thresh;}
    	else if  (x > thresh){x = thresh;}
        return (1.0/(sigma * Math.sqrt(2*Math.PI))) * Math.exp(-1 * ((x - mu) * (x - mu)) / (2 * sigma * sigma));    
    }

    // element-wise division of A by B, result stored in A
    void dotDivide(Matrix A, Matrix B)
    {
       // B is read at every index of A, and a zero entry in B yields an infinity or NaN in A.
       int m = A.numRows();
       int n = A.numColumns();

       if ( (B.numRows() != m) && (B.numColumns() != n) ){System.out.println("Error: sumMatrix() cannot be executed, return matrix has the wrong size"); return;}

       for (int i=0;i<m;i++){
       for (int j=0;j<n;j++)
       {
          A.set(i,j,A.get(i,j)/B.get(i,j));
        }}    
       
        }    
    
    // logarithms clamped to avoid 0 probabilities
    double safelog2(double d)
    {
    	// Inputs under 1e−300, including 0 and negatives, return log2 of 1e−200 (about −664.4)
    	// instead of their own; inputs above 1e+300 cap at about 996.6.
    	if (d<1e-300){return Math.log(1e-200) / Math.log(2);}
        else if (d>1e+300){ return Math.log(1e+300) / Math.log(2);}
        else { return Math.log(d) / Math.log(2);}
    }

    /**
     * The same clamps in natural logarithms give about −460.5 and 690.8.
     */
    double safelog(double d)
    {
    	if (d<1e-300){return Math.log(1e-200);}
        else if (d>1e+300){ return Math.log(1e+300);}
        else { return Math.log(d);}
    }    
    
    // element-wise exp(-a)
    void exp(Matrix A)
    {
      
    // Works in place, so createKernelBinary returns the matrix it passed in.
    int m = A.numRows();
    int n = A.numColumns();
       
    for (int i=0;i<m;i++){
    for (int j=0;j<n;j++){ A.set(i,j,Math.exp(-1*A.get(i, j)));} }    
       
    }
    
    // compute the sum of squares of each row of A, copied across the row of B
    void sumSquare(Matrix A, Matrix B)
    {
      // Fills row i of B, across all its columns, with the squared length of row i of A; row (3,
      // 4) puts 25 in every entry of that row.
      int m  = A.numRows();
      int mb = B.numColumns();
      int n  = A.numColumns();

      double cumsum;
      
      // need to make this work for different B's - this works for square B
      if (A.numRows() != m && B.numColumns() != n){System.out.println("Error: sumMatrix() cannot be executed, return matrix has the wrong size"); return;}
      

      for (int i=0;i<m;i++)
      {
      cumsum = 0;
      for (int j=0;j<n;j++)
      {
       cumsum +=  A.get(i,j)*A.get(i,j);
      }      
     for (int j=0;j<mb;j++){
      B.set(i,j,cumsum);
      }} // copy over  
    }

    // ------------------------------------------------------

    // compute the sum of squares of each row of A, copied down the column of B (transposed)
    void sumSquareTrans(Matrix A, Matrix B)
    {
      // The transposed fill: column i of B gets the squared length of row i of A in every row, so
      // with B sized mx by my the length of y_j lines up with column j.
      int m  = A.numRows();
      int mb = B.numRows();
      int n  = A.numColumns();

      double cumsum;
      
      // need to make this work for different B's - this works for square B
      if (A.numRows() != m && B.numColumns() != n){System.out.println("Error: sumMatrix() cannot be executed, return matrix has the wrong size"); return;}
      

      for (int i=0;i<m;i++)
      {
      cumsum  = 0;
      
      for (int j=0;j<n;j++)
      {
       cumsum +=  A.get(i,j)*A.get(i,j);
      }      
     for (int j=0;j<mb;j++){
      B.set(j,i,cumsum);
      }} // copy over  
    }

    // ------------------------------------------------------

   // compute the square root of the sum of squares of each row of A
    void sqrtSumSquare(Matrix A, Matrix B)
    {
      
      // Writes the length of row i of A into the first column of B; row (3, 4) gives 5.
      int m = A.numRows();
      int n = A.numColumns();

      double cumsum;      

      // need to make this work for different B's - this works for square B
      if ( (B.numRows() != m) && (B.numColumns() != n) ){System.out.println("Error: sumMatrix() cannot be executed, return matrix has the wrong size"); return;}
      
      for (int i=0;i<m;i++)
      {
      cumsum = 0;
      for (int j=0;j<n;j++)
      {
       cumsum +=  A.get(i,j)*A.get(i,j);
      }      
      B.set(i,0,Math.sqrt(cumsum));
       } // copy over  
    }


    // ------------------------------------------------------
    

    DenseVector readTarget(File f, int size) throws IOException {
      // Maps and decodes the whole file at once, then reads one number per line; size fixes the
      // vector length, and fewer values than size print an error and return null.
      FileInputStream fis = new FileInputStream(f);
      FileChannel fc = fis.getChannel();

      int sz = (int)fc.size();
      MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, sz);

      CharBuffer cb = decoder.decode(bb);
      fis.close(); // the decoded text stays; the channel closes with the stream

      // Only lines ending in a newline match, so a last value without one is not read; each match
      // keeps its line ending, which Double parsing strips as whitespace, while a blank line
      // throws NumberFormatException.
      Pattern linePattern = Pattern.compile(".*\r?\n");

      Matcher lm = linePattern.matcher(cb);

      int index = 0;
      int classcount = 0;
      double maxclass = 0;
      if (verbose == MAX_VERBOSE){System.out.println("Expecting "+size+" target values");}

      DenseVector t = new DenseVector(size);
            
      while(lm.find()) {
      	
        double currentclass = new Double(lm.group());
        
        // classcount rises each time a value beats the running maximum, which starts at 0: targets
        // −1, 1, −1 give 1, and 1, 2, 3 give 3.
        if (currentclass > maxclass){ classcount++; maxclass = currentclass;}     
        
        t.set(index, currentclass);
        index++;
      }
      if (index < size){System.out.println(index);      	  
      System.out.println("Error: file "+f+" does not contain enough target values"); return null;}
      
      // Each call overwrites C, so reading test targets replaces the training count.
      this.C = classcount;
      if (verbose == MAX_VERBOSE){System.out.println("Found "+C+" classes");}
      return t;
    }
    
        // read the data file into a matrix - expects a dense matrix file
	Matrix readDataDense(File f) throws IOException {
      // Expects a header line with exactly two numbers, rows then columns, followed by one line
      // per row holding exactly that many entries; any mismatch prints an error and returns null.
      FileInputStream fis = new FileInputStream(f);
      FileChannel fc = fis.getChannel();

      int sz = (int)fc.size();
      MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, sz);

      CharBuffer cb = decoder.decode(bb);
      fis.close(); // the decoded text stays; the channel closes with the stream

      Pattern linePattern = Pattern.compile(".*\r?\n");
      // Entries are runs of digits, so a sign or decimal point is not part of a match, and "2.5"
      // reads as two entries, 2 and 5.
      Pattern entryPattern = Pattern.compile("[0-9]+");

      Matcher lm = linePattern.matcher(cb);

      int row = 0;
      int m = 0;
      int n = 0;
      
      if (!lm.find()){System.out.print("Error: reading file "+f); return null;}

      CharSequence cs = lm.group();
      Matcher pm = entryPattern.matcher(cs);

      if (!pm.find()){System.out.print("Error: file "+f+" does not contain row information"); return null;}
      
      m = new Integer(pm.group()).intValue();
      
      if (!pm.find()){System.out.print("Error: file "+f+" does not contain column information"); return null;}
      
      n = new Integer(pm.group()).intValue();
      
      // A third number on the header line is rejected too.
      if (pm.find()){System.out.print("Error: file "+f+" does not contain row and column information"); return null;}

      Matrix A = new DenseMatrix(m,n);
      
      while (lm.find()) {
        CharSequence cs2 = lm.group();
        Matcher pm2 = entryPattern.matcher(cs2);
        int column = 0;

        while (pm2.find()) {
          
          if (verbose == MAX_VERBOSE){System.out.print(pm2.group()+" ");}
          
          // row names the failing data line, counting from 0 after the header.
          if (column>=n){System.out.print("Error: file "+f+" contains too many columns in line "+row); return null;}
          A.set(row, column, new Double(pm2.group()));
          column++;
        }
        if (column < n){System.out.print("Error: file "+f+" does not contain enough columns in line "+row); return null;}
        
        row++;
       
        if (verbose == MAX_VERBOSE){System.out.println("\n");}
      }
      // Every line after the header is data, so a blank line among them fails the column check
      // whenever n is above 0.
      if (row != m){System.err.print("Error: file "+f+" does not contain enough rows"); return null;}
      
      return A;
    }
	
	// read in training and test data
	
	boolean readData(boolean sparse, File Xfile, File tFile, File XtestFile, File tTestFile) throws IOException
	{
    // Training data and targets are required, and a false result means one was missing or a target
    // file was short; D and N come from X first, so the target file must hold at least D values.
    if (Xfile != null) // we must have a larning matrix and target vector
    {
     if (sparse) 
      { 
    	 this.X = readDataSparse(Xfile);
      } 
     else
      {
      this.X = readDataDense(Xfile);
       }  
     this.D = this.X.numRows();
     this.N = this.X.numColumns();
     
     if (tFile != null) 
     {
      t = readTarget(tFile, this.D); // file with class targets
      if (t == null) return false; // readTarget has printed its error
      
      // Test data is read only when not cross-validating; a missing test data file switches to
      // cross-validation instead.
      if (!XVALIDATE && (XtestFile != null)) // we have a test set
      {
      if (sparse) 
      { 
       Xtest = readDataSparse(XtestFile);        
      } 
     else
      {
   		    Xtest = this.readDataDense(XtestFile);
       }      
      }else{XVALIDATE = true;} // cross validate the results
      
      if (!XVALIDATE && (tTestFile != null) ) // we have a test targset
      {
        // The test target file holds one value for each row of the test data.
        tTest = readTarget(tTestFile, this.Xtest.numRows()); // file with class targets        
      }
      
     } else {System.err.println("Error: training target vector must be specified"); return false;}
    }   else {System.err.println("Error: training data must be specified");   return false;}
    
    return true;
	}
	
	// convert from dense matrix to sparse
	
	void denseToSparse(File input, File output) throws IOException
	{
      // Writes a Matrix Market header for a real, general, coordinate (sparse) matrix, then the
      // matrix's own string form.
      Matrix T = this.readDataDense(input);
      
      FileOutputStream out = new FileOutputStream(output);
      PrintStream      p = new PrintStream (out);
      
      MatrixInfo mi = new MatrixInfo(true, MatrixInfo.MatrixField.Real, MatrixInfo.MatrixSymmetry.General);
      p.print(mi.toString());
      p.print('\n');
      p.print(T);      
      p.close();
	}
	
	// read the data file into a matrix
	Matrix readDataSparse(File f) throws IOException {
	      // The file must be Matrix Market text as parsed by MatrixVectorReader; the reader is
	      // closed once the CompRowMatrix is built.
	      MatrixVectorReader mvr = new MatrixVectorReader( new FileReader(f));
	      Matrix M=null;

	      M = new CompRowMatrix(mvr); 
	      mvr.close();

	      return M;
	}

	/**
	 * Every entry gets its own value from Math.random, uniform in [0, 1).
	 */
	void randomise(Matrix Mat)
	{
		
		int m = Mat.numRows();
		int n = Mat.numColumns();

		for (int i=0;i<m;i++){
			for (int j=0;j<n;j++){Mat.set(i,j,Math.random());}}
		
	}
	
	void randomise(Vector V)
	{
		
		int n = V.size();

		for (int j=0;j<n;j++){V.set(j,Math.random());}
		
	}


	// return the diagonal of the matrix
	
	Vector getDiag(Matrix A)
	{
		
		// Reads A(i,i) for each row, so A needs at least as many columns as rows; traingp passes
		// square matrices.
		int m = A.numRows();
		
		Vector d = new DenseVector(m);
		
		for (int i=0;i<m;i++){d.set(i,A.get(i,i));}
		
		return d;
	}

	// put a value on the diagonal
	
	void diag(CompDiagMatrix d, double value)
	{
		
		// Sets only the main diagonal; other entries keep their values.
		int m = d.numRows();
		
		for (int i=0;i<m;i++){d.set(i,i,value);}
		
	}
	
	// set all elements of matrix to value
	
	void all(Matrix Mat, double value)
	{
		
		int m = Mat.numRows();
		int n = Mat.numColumns();

		for (int i=0;i<m;i++){{for (int j=0;j<n;j++){Mat.set(i,j,value);}}}	
	}

    /**
     * Prints entries separated by spaces between blank lines; the Matrix form puts each row on its
     * own line.
     */
    public void printMatrix(Vector A)
    {
      int m = A.size();
      System.out.println("");
      for (int j=0;j<m;j++){System.out.print(A.get(j)+" ");}
      System.out.println("");
    }
    
    public void printMatrix(Matrix A)
    {
      int m = A.numRows();
      int n = A.numColumns();
      System.out.println("");
      for (int i=0;i<m;i++){{for (int j=0;j<n;j++){System.out.print(A.get(i,j)+" ");}}System.out.println("");}		
      System.out.println("");
    }
    

public void parseArgs(String[] args)
	{
	    
		// Options are read only while arguments start with "-"; an unknown option is skipped
		// silently, and -verbose echoes only options given after it. A missing value prints an
		// error and leaves the field as it was.
		int i;
	    i = 0;

	    while (i < args.length && args[i].startsWith("-")) {
	      String arg = args[i++];

	      //use this type of check for "wordy" arguments
	      if (arg.equals("-verbose")) {
	        System.out.println("verbose mode on");
	        verbose = MAX_VERBOSE;
	      } 	   
	      //use this type of check for arguments that require arguments
	      else if (arg.equals("-o")) {
	        if (i < args.length)
	          outputfile = args[i++];
	        else
	          System.err.println("-o requires a filename");
	        if (verbose == MAX_VERBOSE) {System.out.println("output file = "+outputfile);}
	      }
	      else if (arg.equals("-trainX")) 
	      {
		        if (i < args.length)
		          trainXfile = args[i++];
		        else
		          System.err.println("-trainX requires a filename");
		        if (verbose == MAX_VERBOSE) {System.out.println("train data file = "+trainXfile);}
	      }
	      else if (arg.equals("-traint")) 
	      {
		        if (i < args.length)
		          traintfile = args[i++];
		        else
		          System.err.println("-traint requires a filename");	        
		        
		        if (verbose == MAX_VERBOSE) {System.out.println("train target file = "+traintfile);}
	      }

	      else if (arg.equals("-testX")) 
	      {
		        if (i < args.length)
		          testXfile = args[i++];
		        else
		          System.err.println("-testX requires a filename");
		        if (verbose == MAX_VERBOSE) {System.out.println("test data file = "+testXfile);}
	      }
	      else if (arg.equals("-testt")) 
	      {
		        if (i < args.length)
		          testtfile = args[i++];
		        else
		          System.err.println("-testt requires a filename");	        
		        
		        if (verbose == MAX_VERBOSE) {System.out.println("test target file = "+testtfile);}
	      }
	      else if (arg.equals("-xv")) 
	      {
		        // A non-numeric fold count throws NumberFormatException, which parseArgs does not
		        // catch.
		        if (i < args.length)
		        	XVFolds = new Integer(args[i++]);
		        else
		          System.err.println("-xv requires a number of folds for corss validation");	        		        
		        if (verbose == MAX_VERBOSE) {System.out.println("number of cross validations "+XVFolds);}
	      }
	    }
	    
	    
	    // Any argument left after the options, one not starting with "-", brings the usage
	    // message, while the settings read so far are kept.
	    if (i < args.length) {
	      System.err.println("Usage: ParseCmdLine [-verbose] [-xv number][-trainX trainfile] [-traint targetfile] [-testX testfile] [-testt testtargetfile] [-o outputfile]");
	    } else 
	    { 
	      if ( verbose == MAX_VERBOSE ) System.out.println("Success: reading arguments!");
	    }
	} // end parseargs

/**
 * Setters store raw paths; the getters wrap them in File objects and return null for any path
 * never set.
 */
void setTestXFile(String f){this.testXfile = f;}
void setTrainXFile(String f){this.trainXfile = f;}
void setTestTFile(String f){this.testtfile = f;}
void setTrainTFile(String f){this.traintfile = f;}
	
File getTestXFile(){if (this.testXfile==null){return null;} else {return new File(this.testXfile);} }
File getTestTFile(){if (this.testtfile==null){return null;} else {return new File(this.testtfile);} }
File getTrainXFile(){if (this.trainXfile==null){return null;} else {return new File(this.trainXfile);} }
File getTrainTFile(){if (this.traintfile==null){return null;} else {return new File(this.traintfile);} }

String getOutFile() { return this.outputfile; }
void setOutFile(String f){this.outputfile= f;}


// main entry point, for testing
public static void main(String[] args) {
  
  GaussianProcess gp = new GaussianProcess(); // initialise program
  
  // Arguments are parsed first so the file getters below return the paths from the command line;
  // an IOException while reading only prints its stack trace.
  gp.parseArgs(args);
      
  try {        
	    // Data is always read in sparse format; the folds are those of -xv, 10 by default.
	    // A missing or short target file has printed its error, and nothing is cross-validated.
	    if (gp.readData(true,gp.getTrainXFile(),gp.getTrainTFile(),gp.getTestXFile(),gp.getTestTFile()))
	        gp.crossValidate(gp.XVFolds);
  } catch (IOException e) { e.printStackTrace();}  
}


}

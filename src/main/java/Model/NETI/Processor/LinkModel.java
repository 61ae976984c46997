/*
 * Models one directed edge between a source node and a target node, using the kernel and
 * background tables of a shared BaseLink. The constructor marks whether the edge is a self link
 * and whether it is in the given list of links, and it loads background weights for self links.
 * Listed links start with one kernel term. Callers grow or shrink the kernel with
 * changeComplexity, then choose a rate combination with setKernelTrial and setBackgroundTrial,
 * which build the convolution matrices. The parameter and theory methods pass the current term
 * counts and those matrices on to BaseLink.
 */
package Model.NETI.Processor;

import java.util.Arrays;
import java.util.Vector;

public class LinkModel {

	/**
	 * Every table lookup, rate definition and convolution in this class goes through this shared
	 * object.
	 */
	private BaseLink baseLink = null;
	
	/**
	 * Number of kernel rows in use; each Kernel* array has this length.
	 */
	private int _KernelTerms = 0;
	private double[] KernelPolyWeights = null;		//Polynom Weights
	private double[] KernelExpWeights = null;		//Exponents Weights
	private double[] KernelInvWeights = null;		//Inverse Weights
	private double[] KernelExpRates = null;			//Exponents Rates
	private double[] KernelInvRates = null;			//Inverse Rates
	/**
	 * Filled by BaseLink.recNumberTrials from an array sized by the count of nonzero exponent
	 * weights; its size is one factor of getKernelNumberTrials.
	 */
	private Vector KernelExpTrials = new Vector();	//Exponents Trials
	private Vector KernelInvTrials = new Vector();	//Inverse Trials
	private Object[][] kernelTableArray = null;
	
	/**
	 * Set only for self links; for other links it stays 0 and the Back* arrays stay null.
	 */
	private int _BackTerms = 0;
	private double[] BackPolyWeights = null;			//Polynom Weights
	private double[] BackExpWeights = null;			//Exponents Weights
	private double[] BackInvWeights = null;			//Inverse Weights
	private double[] BackExpRates = null;			//Exponents Rates
	private double[] BackInvRates = null;			//Inverse Rates
	private Vector BackExpTrials = new Vector();	//Exponents Trials
	private Vector BackInvTrials = new Vector();	//Inverse Trials
      private Object[][] backTableArray = null;
	
	private int nNodeFrom, nNodeTo, TimeSteps;
	private int nKernelTrial;
	private boolean isSelf = false;
	/**
	 * True when the pair is in the constructor's link list; such a link starts with one kernel
	 * term and cannot be reduced to none.
	 */
	private boolean TrueLink = false;
		
	/**
	 * Rebuilt by setKernelTrial; MatSecond is filled only when the base link is second order.
	 */
	private double[] MatFirst = null, MatSecond = null;
	private double[] Background = null;

	/**
	 * Set from fitted parameters by setLinks and reset to 0 by each successful changeComplexity.
	 */
	public double LinkStrength = 0.0;	//Link Strength
	
	public LinkModel(BaseLink baseLink, int nNodeFrom, int nNodeTo, int TimeSteps, Vector<Object[]> tLinks) {
		
		this.baseLink = baseLink;
		this.nNodeFrom = nNodeFrom;
		this.nNodeTo = nNodeTo;
		this.TimeSteps = TimeSteps;
	
		isSelf = (nNodeFrom == nNodeTo);
	
		TrueLink = false;
	
		// The first two elements of each entry are read as Integer source and target node numbers,
		// and the first match ends the search.
		for(Object o: tLinks) {
		  Object[] Obj = (Object[]) o;
		  if(((Integer)Obj[0]).intValue() == nNodeFrom && ((Integer)Obj[1]).intValue() == nNodeTo) {
			TrueLink = true;
			break;
		  } 
		}
		
		kernelTableArray = baseLink.getKernelTable();
		backTableArray = baseLink.getBackTable();
		
		if(isSelf) {
			// Row 0 is skipped, so a table of length 4 gives 3 background terms read from rows 1
			// to 3.
			_BackTerms = backTableArray.length-1;
			BackPolyWeights = new double[_BackTerms];
			BackExpWeights = new double[_BackTerms];
			BackInvWeights = new double[_BackTerms];
			BackExpRates = new double[_BackTerms];
			BackInvRates = new double[_BackTerms];

			int LsBackExpTrials = 0, LsBackInvTrials = 0;
	  
			for(int i = 0; i < _BackTerms; i++) {
				BackPolyWeights[i] = ((Double)backTableArray[i+1][baseLink._LMPoly]).doubleValue();
				// A weight of exactly 0.0 does not count toward the number of rate trials.
				if((BackExpWeights[i] = ((Double)backTableArray[i+1][baseLink._LMExp]).doubleValue()) != 0.0)
					LsBackExpTrials++;
				if((BackInvWeights[i] = ((Double)backTableArray[i+1][baseLink._LMInv]).doubleValue()) != 0.0) 
					LsBackInvTrials++;
			}

			BackExpTrials.clear();
			BackInvTrials.clear();

			baseLink.recNumberTrials(BackExpTrials,new int[LsBackExpTrials],0,0,LsBackExpTrials);
			baseLink.recNumberTrials(BackInvTrials,new int[LsBackInvTrials],0,0,LsBackInvTrials);
		}
	  
		// The kernel starts empty; zero-length arrays keep later loops and Arrays.fill calls
		// working before any term is added.
		_KernelTerms = 0;
		KernelPolyWeights = new double[_KernelTerms];
		KernelExpWeights = new double[_KernelTerms];
		KernelInvWeights = new double[_KernelTerms];
		KernelExpRates = new double[_KernelTerms];
		KernelInvRates = new double[_KernelTerms];
	
		
		if(TrueLink) {
			changeComplexity(1);
			setKernelTrial(0);
		}
		
		// In differential mode the matrices do not depend on kernel terms or trial, so they are
		// built here for every link.
		if(baseLink.isDifferential())
			setKernelTrial(0);		
	}
	
	
	/**
	 * Drops every array and trial list; the trial vectors are left null, so trial and complexity
	 * methods cannot be used on this object afterwards.
	 */
	public void nullData() {
		
		_KernelTerms = 0;
		KernelInvRates = KernelExpRates = KernelInvWeights = KernelExpWeights = KernelPolyWeights = null;
			
		_BackTerms = 0;
		BackInvRates = BackExpRates = BackInvWeights = BackExpWeights = BackPolyWeights = null;
		
		if(KernelExpTrials != null) {
			KernelExpTrials.clear();
			KernelExpTrials = null;
		}
		
		if(KernelInvTrials != null) {
			KernelInvTrials.clear();
			KernelInvTrials = null;
		}
		
		if(BackExpTrials != null) {
			BackExpTrials.clear();
			BackExpTrials = null;
		}
		
		if(BackInvTrials != null) {
			BackInvTrials.clear();
			BackInvTrials = null;
		}

		Background = null;
		
		MatSecond = MatFirst = null;
	}
	
	
	/**
	 * A positive ls adds terms, anything else removes them. With auto terms it steps one row at a
	 * time; otherwise it jumps to all rows or to none, and a true link keeps all rows. It returns
	 * false at the limit. On success the weights are reloaded and LinkStrength is reset, but rates
	 * and matrices wait for setKernelTrial.
	 */
	public boolean changeComplexity(int ls) {
		if(ls > 0) {
			 // The table has one more row than the usable terms: with length 4, auto mode goes 0,
			 // 1, 2, 3 over repeated calls and then returns false.
			 if(_KernelTerms >= kernelTableArray.length-1)
				 return false;
			 
			 if(baseLink.isAutoTerms())
				 _KernelTerms++;
			 else
				 _KernelTerms = kernelTableArray.length-1;
		} else {
			 if(_KernelTerms == 0 || (TrueLink && (_KernelTerms == 1 || !baseLink.isAutoTerms())))
				 return false;
			 
			 if(baseLink.isAutoTerms())
				 _KernelTerms--;
			 else
				 _KernelTerms = 0;
		}

		// Fresh arrays drop the old rates, so setKernelTrial must run again before getTheory uses
		// the matrices.
		KernelPolyWeights = new double[_KernelTerms];
		KernelExpWeights = new double[_KernelTerms];
		KernelInvWeights = new double[_KernelTerms];
		KernelExpRates = new double[_KernelTerms];
		KernelInvRates = new double[_KernelTerms];
	  
		
		int LsKernelExpTrials = 0, LsKernelInvTrials = 0;
	  
		for(int i = 0; i < _KernelTerms; i++) {
				KernelPolyWeights[i] = ((Double)kernelTableArray[i+1][baseLink._LMPoly]).doubleValue();		 
				if((KernelExpWeights[i] = ((Double)kernelTableArray[i+1][baseLink._LMExp]).doubleValue()) != 0.0)
					LsKernelExpTrials++;
				if((KernelInvWeights[i] = ((Double)kernelTableArray[i+1][baseLink._LMInv]).doubleValue()) != 0.0)
					LsKernelInvTrials++;
		}
		
		// Cleared so that a list stays empty when no current term has a nonzero weight of that
		// kind.
		KernelExpTrials.clear();
		KernelInvTrials.clear();

		if(LsKernelExpTrials > 0)
			baseLink.recNumberTrials(KernelExpTrials,new int[LsKernelExpTrials],0,0,LsKernelExpTrials);
		if(LsKernelInvTrials > 0)
			baseLink.recNumberTrials(KernelInvTrials,new int[LsKernelInvTrials],0,0,LsKernelInvTrials);

		LinkStrength = 0.0;

		return true;
	}

	
	public int getKernelTrial() { return nKernelTrial; }
	/**
	 * Each list size counts as at least 1: 3 exponent and 2 inverse trials give 6, and no trials
	 * give 1.
	 */
	public int getKernelNumberTrials() { return Math.max(KernelExpTrials.size(),1)*Math.max(KernelInvTrials.size(),1); }
	
	public void setKernelTrial(int trial) {
		nKernelTrial = trial;
				
		// Differential mode builds TimeSteps-long matrices, passing -1 as the target node for the
		// first one, and ignores trial and kernel terms.
		if(baseLink.isDifferential()) {
			MatFirst = new double[TimeSteps];
			baseLink.ConvolDifferential(MatFirst,nNodeFrom,-1);
			if(baseLink.isSecondOrder()) {
				MatSecond = new double[TimeSteps];
		  		baseLink.ConvolDifferential(MatSecond,nNodeFrom,nNodeTo);
		  	}
		      	return;
		}
	  
		int LsInvTrials = Math.max(KernelInvTrials.size(),1);
		// The inverse index varies fastest: with 2 inverse trials, trial 5 gives exponent trial 2
		// and inverse trial 1.
		int nExpTrial = trial/LsInvTrials, nInvTrial = trial%LsInvTrials;

		// Zeroed first so that a kind with no trials passes zero rates to Convol.
		Arrays.fill(KernelExpRates,0.0);
		Arrays.fill(KernelInvRates,0.0);
		
		if(!KernelExpTrials.isEmpty())
			baseLink.defineRates(baseLink._TTExp,KernelExpTrials,nExpTrial,KernelExpRates,KernelExpWeights,_KernelTerms);
	
		if(!KernelInvTrials.isEmpty())
			baseLink.defineRates(baseLink._TTInv,KernelInvTrials,nInvTrial,KernelInvRates,KernelInvWeights,_KernelTerms);
					
		// Room for _KernelTerms spans of TimeSteps values; with no terms the matrix is empty.
		MatFirst = new double[_KernelTerms*TimeSteps];
	  	baseLink.Convol(MatFirst,nNodeFrom,-1,_KernelTerms,KernelPolyWeights,KernelExpWeights,KernelExpRates,KernelInvWeights,KernelInvRates);
	  	
		if(baseLink.isSecondOrder()) {
			MatSecond = new double[_KernelTerms*TimeSteps];
	  		baseLink.Convol(MatSecond,nNodeFrom,nNodeTo,_KernelTerms,KernelPolyWeights,KernelExpWeights,KernelExpRates,KernelInvWeights,KernelInvRates);
	  	}
	}

	
	public int getBackNumberTrials() { return Math.max(BackExpTrials.size(),1)*Math.max(BackInvTrials.size(),1); }
	
	public void setBackgroundTrial(int trial) {

		// Only self links carry a background; for other links Background stays null.
		if(!isSelf) {return;}
		
		if(baseLink.isDifferential()) {
			Background = new double[TimeSteps];
			baseLink.BackgroundDifferential(Background);
			return;
		}
	  
		// Same split as in setKernelTrial, using the background trial lists.
		int LsInvTrials = Math.max(BackInvTrials.size(), 1);
		int nExpTrial = trial/LsInvTrials, nInvTrial = trial%LsInvTrials;

		Arrays.fill(BackExpRates,0.0);
		Arrays.fill(BackInvRates,0.0);

		if(!BackExpTrials.isEmpty())
			baseLink.defineRates(baseLink._TTExp,BackExpTrials,nExpTrial,BackExpRates,BackExpWeights,_BackTerms);
		
		if(!BackInvTrials.isEmpty())
			baseLink.defineRates(baseLink._TTInv,BackInvTrials,nInvTrial,BackInvRates,BackInvWeights,_BackTerms);
	
		Background = new double[_BackTerms*TimeSteps];
		baseLink.Background(Background,_BackTerms,BackPolyWeights,BackExpWeights,BackExpRates,BackInvWeights,BackInvRates);
	}
	
	
	/**
	 * Links between different nodes are always allowed; a self link is allowed only when the base
	 * link permits self regulation.
	 */
	public boolean allowRegulation() {return baseLink.isSelfRegulation() || (!isSelf); }

	public int setLinks(double[] RezulPar, int nStart) {
		// One-element out parameter, so BaseLink can return the next start index and the strength
		// together.
		double[] Strength = new double[1];
		int nCurrent = baseLink.setLinks(RezulPar,nStart,_KernelTerms,_BackTerms,isSelf,Strength);
		LinkStrength = Strength[0];
		return nCurrent;
	}
	
	public int getNumberParameters() { return baseLink.getNumberParameters(_KernelTerms,_BackTerms,isSelf); };
	
	public int getParameters(double[] Answer, double[] Initial, double[] Min, double[] Max, double[] Knocked, int nStart) {
		return baseLink.getParameters(Answer,Initial,Min,Max,Knocked,nStart,_KernelTerms,_BackTerms,isSelf,nNodeFrom,nNodeTo);
	}
	
	/**
	 * Reads the matrices built by the latest setKernelTrial and setBackgroundTrial calls, so those
	 * must follow any change of complexity.
	 */
	public int getTheory(double[] Theory, double[] InpPar, int nStart) {
		return baseLink.getTheory(Theory,InpPar,nStart,MatFirst,MatSecond,_KernelTerms,Background,_BackTerms,isSelf);
	}
	
}

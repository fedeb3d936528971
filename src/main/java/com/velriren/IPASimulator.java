/*
 * Simulates a power-budgeted frequency choice for a three-cluster CPU from fixed tables of
 * frequency, power and DIMPS per level. initIPAPolicy builds one ResultList for each mix of active
 * little, big and prime core counts; each list holds every combination of one level per cluster.
 * parsePower then sorts those combinations by total power and groups them into bands
 * POWER_GRANULITY wide. getBestChoose takes the band that contains the budget and returns the
 * entry with the largest throughput figure chosen by the prefer policy. initIPAPolicy must run
 * before getBestChoose, or the lookup returns null.
 */
package com.velriren;

import java.util.ArrayList;
import java.util.Comparator;

public class IPASimulator {
	/**
	 * Power and DIMPS tables below are indexed in parallel with their cluster's frequency table:
	 * little has 5 levels, big 8, prime 9.
	 */
	public final static float[] littleClusterFreq = new float[] {
			0.3f, 0.75f, 1.0f, 1.7f, 2.2f
	};
	
	public final static float[] littleClusterPower = new float[] {
			13.470123f, 29.089357f, 45.361416f, 103.694626f, 176.39752f
	};
	
	public static float[] littleCluterDIMPS = new float[] {
			277.0848f, 692.712f, 923.616f, 1570.1472f, 2031.9552f
	};
	
	public final static float[] BigCluster33Freq = new float[] {
			1.2f, 1.65f, 2.1f, 2.35f, 2.6f, 2.85f, 3.1f, 3.3f
	};
	
	public final static float[] BigCluster33Power = new float[] {
			213.04408f, 319.1282f, 452.47543f, 573.12177f, 714.24286f,
			877.481f, 1064.4786f, 1259.1405f
	};
	
	public static float[] BigCluter33DIMPS = new float[] {
			3155.847f, 4339.2896f, 5522.732f, 6180.2f, 6837.668f, 7495.136f,
			8152.6045f, 8678.579f
	};
	
	public final static float[] PrimeClusterFreq = new float[] {
		1.2f, 1.65f, 2.1f, 2.35f, 2.6f, 2.85f, 3.1f, 3.3f, 3.6f
	};
	
	public final static float[] PrimeClusterPower = new float[] {
		348.30704f, 511.90698f, 716.9867f, 902.7425f, 1119.6498f,
		1370.2073f, 1656.9138f, 1955.2814f,2592.33f
	};
	
	public static float[] PrimeCluterDIMPS = new float[] {
		4359.4614f, 5994.2593f, 7629.0576f, 8537.278f, 9445.5f, 10353.721f,
		11261.941f, 11988.519f, 13078.384f
	};
	
	public final static int PREFER_THROUGHPUT = 0;
	public final static int PREFER_LITTLE = 1;
	public final static int PREFER_BIG = 2;
	public final static int PREFER_PRIME = 3;
	
	/**
	 * Highest core counts; mData is sized one larger in each dimension so that counts from 0 up to
	 * these fit.
	 */
	public final static int LITTLE_COUNT = 4;
	public final static int BIG_COUNT = 3;
	public final static int PRIME_COUNT = 1;
	
	public final static int POWER_GRANULITY = 200;

	private int[][][] mData1 = new int[5][5][5];
	
	/**
	 * Indexed by [littleCount][bigCount][primeCount]; the all-zero entry is never filled and stays
	 * null.
	 */
	private ResultList[][][] mData = new ResultList[5][4][2];
	
	/**
	 * Holds the combinations whose total power falls in one POWER_GRANULITY-wide band.
	 */
	private static class SubPowerList {
		ArrayList<FreqChooseResult> mList = new ArrayList<FreqChooseResult>();
	}
	
	static class ResultList {
		private ResultList() {}

		ArrayList<FreqChooseResult> mData = new ArrayList<FreqChooseResult>();
		SubPowerList[] mSubLists;
		/**
		 * Sorts by falling power so that the first entry has the highest power and its band index
		 * can size mSubLists. For counts 4, 3 and 1 the top entry is about 7075.3, which gives
		 * index 35 and 36 bands. Every later entry has equal or lower power, so its index fits. An
		 * empty mData leaves mSubLists null.
		 */
		void parsePower() {
			mData.sort(new Comparator<FreqChooseResult>() {
				@Override
				public int compare(FreqChooseResult arg0, FreqChooseResult arg1) {
					return (int) (arg1.power - arg0.power);
				}
			});
			
			for (int i = 0; i < mData.size(); i++) {
				FreqChooseResult r = mData.get(i);
				// The cast applies to power before the integer division, so 6650.7 becomes 6650,
				// which lands in band 33.
				int powerIndex = (int) r.power / POWER_GRANULITY;
				if (i == 0) {
					mSubLists = new SubPowerList[powerIndex + 1];
					for (int j = 0; j < powerIndex + 1; j++) {
						mSubLists[j] = new SubPowerList();
					}
				}
				mSubLists[powerIndex].mList.add(r);
			}
		}
		/**
		 * Only the single band that contains the budget is searched. A budget of 6600 uses band
		 * 33, which covers 6600 to 6799. A budget above the top band, or a band with no entries,
		 * throws.
		 */
		public FreqChooseResult getBestChoose(int preferPolicy, float powerBudget) {
			int powerIndex = (int)powerBudget / POWER_GRANULITY;
			ArrayList<FreqChooseResult> candidates = mSubLists[powerIndex].mList;
			Comparator<FreqChooseResult> cp = null;
			switch (preferPolicy) {
			case PREFER_THROUGHPUT:
				cp = new Comparator<FreqChooseResult> () {
					@Override
					public int compare(FreqChooseResult arg0, FreqChooseResult arg1) {
						return (int) (arg0.mips - arg1.mips);
					}
				};
				break;
			case PREFER_BIG:
				cp = new Comparator<FreqChooseResult> () {
					@Override
					public int compare(FreqChooseResult arg0, FreqChooseResult arg1) {
						return (int) (arg0.bigMips - arg1.bigMips);
					}
				};
				break;
			case PREFER_LITTLE:
				cp = new Comparator<FreqChooseResult> () {
					@Override
					public int compare(FreqChooseResult arg0, FreqChooseResult arg1) {
						return (int) (arg0.littleMips - arg1.littleMips);
					}
				};
				break;
			case PREFER_PRIME:
				cp = new Comparator<FreqChooseResult> () {
					@Override
					public int compare(FreqChooseResult arg0, FreqChooseResult arg1) {
						return (int) (arg0.primeMips - arg1.primeMips);
					}
				};
				break;
			default:
				cp = new Comparator<FreqChooseResult> () {
					@Override
					public int compare(FreqChooseResult arg0, FreqChooseResult arg1) {
						return (int) (arg0.mips - arg1.mips);
					}
				};
				break;
			}
			// Sorts the shared band list in place in ascending order, so the last entry has the
			// highest chosen figure.
			candidates.sort(cp);
			return candidates.get(candidates.size() - 1);
		}
	}
	
	static class FreqChooseResult {
		int littlefreqIndex, bigFreqIndex, primeFreqIndex;
		int littleCount,bigCount,primeCount;

		float mips;  /*Million instruction per second*/
		float bigMips, littleMips, primeMips;
		
		/*Total power of the chosen frequencies*/
		float power;
		public FreqChooseResult(int littleIndex, int bigFreqIndex,
				int primeFreqIndex, int littleCount, int bigCount, int primeCount) {
			this.littlefreqIndex = littleIndex;
			this.bigFreqIndex = bigFreqIndex;
			this.primeFreqIndex = primeFreqIndex;
			this.littleCount = littleCount;
			this.bigCount = bigCount;
			this.primeCount = primeCount;
			
			// Each frequency index is used even when its count is 0. With indexes 0,0,0 and counts
			// 4,3,1, power is 4*13.47 + 3*213.04 + 348.31, about 1041.3, and mips is 4*277.08 +
			// 3*3155.85 + 4359.46, about 14935.3.
			power = primeCount * PrimeClusterPower[primeFreqIndex] + bigCount
						* BigCluster33Power[bigFreqIndex] + 
						littleCount * littleClusterPower[littleIndex];
			
			primeMips = primeCount * PrimeCluterDIMPS[primeFreqIndex];
			bigMips = bigCount * BigCluter33DIMPS[bigFreqIndex];
			littleMips = littleCount * littleCluterDIMPS[littleIndex];
			mips = primeMips + bigMips + littleMips;
		}
		
		@Override
		public String toString() {
			return littlefreqIndex +"|" + bigFreqIndex + "|" + primeFreqIndex
					+ "||" +littleCount + "|" + bigCount + "|" + primeCount
					+ ", power = " + power + ",Mips = " + mips;
		}
	}

	
	/**
	 * Builds every little, big and prime level combination (5 * 8 * 9 = 360) for one set of core
	 * counts, then groups them into power bands.
	 */
	public ResultList initIPAPolicyTable (int littleCount, 
			int bigCount, int primeCount) {
		ResultList list = new ResultList();
		for (int i = 0; i < littleClusterFreq.length; i++) {
			for (int j = 0; j < BigCluster33Freq.length; j++) {
				for (int k = 0; k < PrimeClusterFreq.length; k++) {
					FreqChooseResult r = new FreqChooseResult(i, j, k,
							littleCount, bigCount, primeCount);
					list.mData.add(r);
				}
			}
		}
		list.parsePower();
		return list;
	}
	
	public void initIPAPolicy() {
		for (int i = 0; i <= LITTLE_COUNT; i++) {
			for (int j = 0; j <= BIG_COUNT; j++) {
				for (int k = 0; k <= PRIME_COUNT; k++) {
					// With all counts zero, every combination would have zero power and zero
					// throughput, so this mix is skipped.
					if (i == 0 && j == 0 && k == 0) {
						continue;
					}
					ResultList list = initIPAPolicyTable(i, j, k);
					mData[i][j][k] = list;
				}
			}
		}
	}

	public FreqChooseResult getBestChoose(int preferPolicy, float powerBudget,
			int littleCount, int bigCount, int primeCount ) {
		// Counts outside 0 to LITTLE_COUNT, BIG_COUNT or PRIME_COUNT throw; the all-zero mix, or a
		// call made before initIPAPolicy, gives null.
		ResultList list = mData[littleCount][bigCount][primeCount];
		return list != null ? list.getBestChoose(preferPolicy, powerBudget) : null;
	}
	
	public static void main(String args[]) {
		IPASimulator ipa = new IPASimulator();
		ipa.initIPAPolicy();	
		//Test case function.
		FreqChooseResult r = ipa.getBestChoose(PREFER_BIG, 6600, 4, 3, 1);
		System.out.println("R:" + r);
	}
}

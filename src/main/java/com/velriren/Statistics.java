/*
 * Computes summary statistics over a list of floats: sum, mean, sample variance, standard
 * deviation, median and nearest-rank percentiles. Sorting happens in place on the list given to
 * the constructor, so the caller's list is reordered. mSorted lets later percentile calls skip
 * re-sorting. size is fixed when the object is built.
 */
package com.velriren;

import java.util.ArrayList;
import java.util.Comparator;

public class Statistics {
    ArrayList<Float> data;
    int size;
    boolean mSorted = false;
    float mMean = 0.0f;
    float mSum = 0.0f;
    float mVar = 0.0f;
    public Statistics(ArrayList<Float> data){
        this.data = data;
        this.size = data.size();
        mSorted = false;
    }

    /**
     * The sum is cached in mSum; a value of 0 is treated as not yet computed, so it is summed
     * again.
     */
    float getMean(){
        if(mSum == 0.0f){
        	for(float value: data) mSum += value;
        }
        return mSum / size;
    }
    
    float getSum(){
    	if(mSum == 0.0f){
        	for(float value: data) mSum += value;
        }
    	return mSum;
    }
    
    int getSize(){
    	return size;
    }

    float getVariance(){
        float mean = getMean();
        float temp = 0.0f;

        for(float value: data) temp += (value - mean) * (value - mean);

        // Divides by size - 1 for the sample variance. For example, 1, 2, 3 have mean 2 and
        // squared deviations 1 + 0 + 1, giving 1.0.
        return temp / (size - 1);
    }

    double getStdDev(){
        return Math.sqrt(getVariance());
    }
    
    /**
     * split unsorted arraylist into #count partitions
     * @param count, which denotes how many partitions u like to split
     * @return the average value of each partitions
     */
    public ArrayList<Float> getPercentileArray(int count){
    	// The first entry is the minimum, then the averages over consecutive slices of 100/count
    	// percent. For example, count 4 gives the min and then the averages over 0–25, 25–50 and
    	// 50–75.
    	ArrayList<Float> list = new ArrayList<Float>();
    	if(!mSorted){
    		data.sort(new Comparator<Float>(){
				@Override
				public int compare(Float l, Float r) {
					return Float.compare(l, r);
				}
    		});
    		mSorted = true;
    	}
    	double slice = 100.0 / count;
    	double begin = 0;
    	double end = 0;
    	list.add(percentile(0));
    	for(int i = 1; i < count; i++){
    		begin = (i-1)*slice;
    		end = i*slice;
    		list.add(percentileAvg(begin, end));
    	}
    	return list;
    }
    
    public double median()
    {
       data.sort(new Comparator<Float>(){
			@Override
			public int compare(Float l, Float r) {
				return Float.compare(l, r);
			}
		});
       if (data.size() % 2 == 0)
       {
            // Even sizes average the two middle values; for example, 1, 2, 3, 4 give 2.5.
            return (double) (data.get(data.size() / 2 - 1) + data.get(data.size() / 2)) / 2;
       }
       else
       {
           return (double) data.get(data.size() / 2);
       }
    }
    
    public void sort(){
    	// Sorts ascending in place once; later calls do nothing while mSorted is true.
    	if(!mSorted){
    		data.sort(new Comparator<Float>(){
				@Override
				public int compare(Float l, Float r) {
				    if (l > r)
				            return 1;
				    if (l < r)
				            return -1;
				      return 0;
				}
    		});
    		mSorted = true;
    	}
    }
    
    public float percentileAvg(double beginPercent, double endPercent){
    	if(endPercent < beginPercent) return 0.0f;
    	
    	if(!mSorted){
    		data.sort(new Comparator<Float>(){
				@Override
				public int compare(Float l, Float r) {
					return Float.compare(l, r);
				}
    		});
    		mSorted = true;
    	}
    	// Ranks use the ceiling. For example, with 10 values, 20–50 gives ranks 2 and 5, and the
    	// loop averages the 2nd to 5th smallest values, which is 4 values.
    	int indexBegin = (int)Math.ceil(beginPercent / 100 * data.size());
    	int indexEnd = (int) Math.ceil(endPercent / 100 * data.size());
    	// Rank 0 is taken as rank 1, as in percentile.
    	if(indexBegin == 0) indexBegin = 1;
    	if(indexEnd == 0) indexEnd = 1;
    	if(indexBegin == indexEnd) return data.get(indexBegin - 1);
    	//return average value of A~B 
    	float sum = 0.0f;
    	int i = indexBegin - 1;
    	for(; i < indexEnd; i++){
    		sum += data.get(i);
        }
    	return sum / (indexEnd - indexBegin + 1);
    }

    public float percentile(int percent){
    	if(!mSorted){
    		data.sort(new Comparator<Float>(){
				@Override
				public int compare(Float l, Float r) {
					return Float.compare(l, r);
				}
    		});
    		mSorted = true;
    	}
    	if(data.size() == 0)return 0.0f;
    	// Nearest-rank rule: with 10 values, 90 gives ceil(9.0) = 9, the 9th smallest. Percent 0
    	// maps to the smallest value.
    	int Index = (int)Math.ceil(percent / 100.0 * data.size()); //should use Math.ceil() value
    	if(Index == 0) Index = 1;
    	return data.get(Index - 1);
    }
    
    public float percentile(float percent){
    	if(!mSorted){
    		data.sort(new Comparator<Float>(){
				@Override
				public int compare(Float l, Float r) {
					return Float.compare(l, r);
				}
    		});
    		mSorted = true;
    	}
    	// Same nearest-rank rule for fractional percents: 12.5 of 8 values gives ceil(1.0) = 1,
    	// the smallest.
    	int Index = (int)Math.ceil(percent / 100.0 * data.size()); //should use Math.ceil() value
    	if(Index == 0) Index = 1;
    	return data.get(Index - 1);
    }
    
}

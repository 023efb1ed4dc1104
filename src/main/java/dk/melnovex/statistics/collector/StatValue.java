package dk.melnovex.statistics.collector;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/** An statistics value
 * Handles mean values and its confidence intervals
 * 
 */

public class StatValue implements Externalizable, Comparable {
  
  /**
   * The running sums are kept as float while count is a long.
   */
  protected float sqrValue;
  protected float minValue = Float.MAX_VALUE;
  /**
   * Float.MIN_VALUE is the smallest positive float, not the most negative one. It is the "no
   * maximum yet" marker that getMaxValue tests for and reset restores.
   */
  protected float maxValue = Float.MIN_VALUE;
  protected float min95Value = Float.MAX_VALUE;
  protected float max95Value = Float.MIN_VALUE;
  protected float totalValue ;
  protected long count;

  private static final long serialVersionUID = 4823963383990719464L;
  
  public static final int[] constantsCount = {  2,5,10,25,50,100,500,1000,5000,10000};
  public static final double[] constants90 = {  2.920, 2.0150, 1.8125, 1.7081, 1.6759, 1.6602, 1.6479, 1.6464, 1.64520, 1.6449} ;
  public static final double[] constants95 = {  4.3027 , 2.5706 ,2.2281 , 2.0595 , 2.0086 , 1.9840 , 1.9647 , 1.9623 , 1.9604 , 1.9600 } ;
  public static final double[] constants99 = {  9.9248 , 4.0322 , 3.1693 , 2.7874 , 2.6778 , 2.6259 , 2.5857 , 2.5808 , 2.5768 , 2.5759 } ;

  
  /**
   * Append another value to the current if to increase strength
   * @param val
   */
  public synchronized void append(StatValue val) {
		// Counts and sums add, so the mean and variance of the merged object cover both sample
		// sets. min95Value and max95Value are left unchanged.
		this.maxValue = this.count==0 ? val.maxValue : val.count==0 ? this.maxValue : Math.max(this.maxValue, val.maxValue);
		this.count+=val.count;
		this.totalValue+=val.totalValue;
		this.minValue=Math.min(this.minValue, val.minValue);
		this.sqrValue+=val.sqrValue;
	}
  
  public void reset() {
  	this.sqrValue = 0;
	  this.minValue = Float.MAX_VALUE;
	  this.maxValue = Float.MIN_VALUE;
	  this.min95Value = Float.MAX_VALUE;
	  this.max95Value = Float.MIN_VALUE;
	  this.totalValue = 0;
	  this.count = 0;
  }
    
  /**
   * Only count, min, max, total and square sum are copied. min95Value and max95Value keep their
   * initial markers.
   */
  public Object copy() {
  	StatValue sv = new StatValue();
  	sv.count = this.count;
  	sv.maxValue = this.maxValue;
  	sv.minValue = this.minValue;
  	sv.totalValue = this.totalValue;
  	sv.sqrValue = this.sqrValue;
  	return sv;
  }
      
  /**
   * Add a value.
   * @param value
   * @return
   */
  public synchronized  StatValue  addValue(double value) {
    // minValue starts at Float.MAX_VALUE, so the first added value always replaces it.
    if(minValue>value)
      minValue=(float)value;
    // The count test lets the first value set the maximum even when it is zero or negative, since
    // such a value would not exceed the positive starting marker.
    if(count==0 || maxValue < value)
      maxValue = (float)value;
    // may overflow....
    count++;
    totalValue+=value;
    sqrValue += value*value;
    return this;
  }

  public long getCount() {
    return count;
  }
  
  /**
   * Calculates the deviation.
   * The formula is sqrt((sqrValue-(totalValue*totalValue)/count)/(count-1)) 
   * 
   * @return
   */
  public double getDeviation() {
    return Math.sqrt(getVariance());
  }
  

  
  /**
   * Get the lower 95% interval.
   * Lower 95% = meanValue - 1.96* stdError
   * @return Lower 95% value 
   */
  public double getLower95() {
    // A bound is returned only while it stays above zero. With fewer than two samples the standard
    // error is NaN, the comparison is false and NaN is returned. Example: mean 3 and standard
    // error 1 give 1.04 here and 4.96 from getUpper95.
    if(( 1.96*getStdError() ) < getMeanValue() )
      return getMeanValue() - 1.96 * getStdError();		
    else
      return Double.NaN;
  }

  /**
   * Get the lower 90% interval.
   * Lower 90% = meanValue - 1.6449* stdError
   * @return Lower 90% value 
   */
  public double getLower90() {
    if(( 1.6449*getStdError() ) < getMeanValue() )
      return getMeanValue() - 1.6449 * getStdError();		
    else
      return Double.NaN;
  }

  /**
   * Get the lower 98% interval.
   * Lower 98% = meanValue - 2.3263* stdError
   * @return Lower 98% value 
   */
  public double getLower98() {
    if(( 2.3263*getStdError() ) < getMeanValue() )
      return getMeanValue() - 2.3263 * getStdError();		
    else
      return Double.NaN;
  }

  /**
   * Get the lower 99% interval.
   * Lower 99% = meanValue - 2.5758* stdError
   * @return Lower 99% value 
   */
  public double getLower99() {
    if(( 2.5758*getStdError() ) < getMeanValue() )
      return getMeanValue() - 2.5758 * getStdError();		
    else
      return Double.NaN;
  }

  /**
   * Returns the largest value inserted
   * @return Max value
   */
  public double getMaxValue() {
    // A maximum that really equals Float.MIN_VALUE is also reported as NaN.
    if(maxValue ==  Float.MIN_VALUE)
      return Double.NaN;
    return maxValue;
  }

  /**
   * @return the average value
   */
  public double getMeanValue() {
    if(count==0)
      return Double.NaN;
    else
      return 1.0 * totalValue / count;
  }

  public double getMedianValue() {
    // This is the midpoint of the smallest and largest value, not the middle sample, and nothing
    // checks for an empty object.
    return (maxValue + minValue) / 2f;
  }

  /**
   * Returns the smallest value inserted
   * @return Min value
   */
  public double getMinValue() {
    if(minValue == Float.MAX_VALUE)
      return Double.NaN;
    return (double)minValue;
  }

  public double getSqrValue() {
    return sqrValue;
  }
  
  /**
   * Calculates the standard error.
   * The formula is the deviation () / sqrt(count)
   * 
   * @return
   */
  public double getStdError() {
    if(count == 0)
      return Double.NaN;
    // Example: a deviation of 1.414 over two samples gives 1.414 / sqrt(2) = 1.0.
    return (getDeviation() / Math.sqrt((double)getCount()));
  }

  /**
   * The total sum.
   * @return
   */
  public double getTotalValue() {
    return totalValue;
  }

  /**
   * Get the upper 95% interval.
   * Upper 95% = meanValue + 1.96 * stdError
   * @return Upper 95% value
   */
  public double getUpper95() {
    // This uses the same test as getLower95, so the upper bound is NaN whenever the lower one is.
    if(( 1.96*getStdError() ) < getMeanValue() )
      return getMeanValue() + 1.96 * getStdError();		
    else
      return Double.NaN;
  }

  /**
   * Get the upper 90% interval.
   * Upper 90% = meanValue + 1.6449 * stdError
   * @return Upper 90% value
   */
  public double getUpper90() {
    if(( 1.6449*getStdError() ) < getMeanValue() )
      return getMeanValue() + 1.6449 * getStdError();		
    else
      return Double.NaN;
  }

  /**
   * Get the upper 98% interval.
   * Upper 98% = meanValue + 2.3263 * stdError
   * @return Upper 98% value
   */
  public double getUpper98() {
    if(( 2.3263*getStdError() ) < getMeanValue() )
      return getMeanValue() + 2.3263 * getStdError();		
    else
      return Double.NaN;
  }

  /**
   * Get the upper 99% interval.
   * Upper 99% = meanValue + 2.5758 * stdError
   * @return Upper 99% value
   */
  public double getUpper99() {
    if(( 2.5758*getStdError() ) < getMeanValue() )
      return getMeanValue() + 2.5758 * getStdError();		
    else
      return Double.NaN;
  }

  /**
   * The formula is (sqrSum - totalSum**2/count) / (count-1)
   * @return
   */
  public double getVariance() {
    // At least two samples are needed. Example: values 2 and 4 give total 6 and square sum 20, so
    // (20 - 36/2) / 1 = 2. Math.abs keeps the result non-negative before getDeviation takes the
    // square root.
    if(count>1)
      return Math.abs( ( getSqrValue() - getTotalValue() * getTotalValue() / count ) / ( count -1 ) );
    return Double.NaN;
  }
  
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // Every version from 1 up shares one layout. A version below 1 leaves all fields unchanged.
    int version = in.readInt();
    if(version>=1) {
    		// read sqr, min, max, total, an unused int, count and an unused long
      	sqrValue = Float.intBitsToFloat(in.readInt());
      	minValue = Float.intBitsToFloat(in.readInt());
      	maxValue = Float.intBitsToFloat(in.readInt());
      	totalValue = Float.intBitsToFloat(in.readInt());
      	in.readInt();
      	count = in.readLong();
      	if(count<0)
      		throw new IOException("invalid data found, count <0, statistics data corrupt");
      	// The trailing long and the int before count are read only to stay aligned with
      	// writeExternal.
      	in.readLong();
    }
  }

  
  public String toString() {
  	StringBuffer sb = new StringBuffer();
  	appendTo(sb);
  	return sb.toString();
  }
  
  public void appendTo(StringBuffer sb) {
    sb.append("mean:");
    sb.append(getMeanValue());
    sb.append(" count:");
    sb.append(count);
    sb.append(" lower95%");
    sb.append(getLower95());
    sb.append(" upper95%");
    sb.append(getUpper95());
    sb.append(" ");
  }
  
  public void toXML(StringBuffer sb) {
    sb.append("<statvalue ");
    sb.append("mean=\"");
    sb.append(getMeanValue());
    sb.append("\" count=\"");
    sb.append(count);
    sb.append("\" lower95=\"");
    sb.append(getLower95());
    sb.append("\" upper95=\"");
    sb.append(getUpper95());
    sb.append("\"  />");
  }
  
  public void writeExternal(ObjectOutput out) throws IOException {
    // The write order must match readExternal. Floats are written as raw bits, so the marker
    // values and NaN come back unchanged.
    out.writeInt(2);
    out.writeInt(Float.floatToIntBits(sqrValue));
    out.writeInt(Float.floatToIntBits(minValue));
    out.writeInt(Float.floatToIntBits(maxValue));
    out.writeInt(Float.floatToIntBits(totalValue));
    out.writeInt(0);
    out.writeLong(count);
    
    out.writeLong(0l);
  }

  /**
   * Objects are ordered by sample count only, so equal counts compare as 0 whatever the sums. A
   * null argument fails with NullPointerException while building the message.
   */
  public int compareTo(Object o) {
    if(o instanceof StatValue) {
      StatValue other = (StatValue)o;
      if(this.count<other.count)
        return -1;
      if(this.count==other.count)
        return 0;
      return 1;
    }
    throw new ClassCastException("cannot compare " + getClass().getName() + " " +
        " to " + o.getClass().getName());
  }

  
  
}

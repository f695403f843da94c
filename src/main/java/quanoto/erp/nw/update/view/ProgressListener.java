/*
 * Receives a total and a current count, which workers turn into percentages.
 */
package quanoto.erp.nw.update.view;

public interface ProgressListener
{
	public void changeValue(int allInt,int curInt);
}

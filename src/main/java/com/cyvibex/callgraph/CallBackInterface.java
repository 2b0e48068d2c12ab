package com.cyvibex.callgraph;

/**
 * provides the necessary callback functions,
 * used for status messages instead of direct modification 
 * in swing code
 *
 */
public interface CallBackInterface {
	public void setActiveEdgeCount(int count);
	public void setActiveText(String str);
	/**
	 * Reports progress as i out of max; this view puts both on its progress bar.
	 */
	public void setStatus(int i, int max);
}

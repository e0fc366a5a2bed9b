/*
 * Returns the "_result" entry of data as a one-element array, or {-1} when that entry is null.
 */
package app.flow;

import app.log.LogUtil;

public class XorSplitNode extends AbstractFlowNode {

	@Override
	public Object[] getResults() {
		final Object result = data.get("_result");
		LogUtil.debug("XorSplit", "Result from last node: " + result);
		return (result != null) ? new Object[] {result} : new Object[] {-1};
	}

}

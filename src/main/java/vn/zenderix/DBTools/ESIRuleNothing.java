package vn.zenderix.DBTools;

/**
 * The rule of an output without a check: not applicable, always passes.
 */
public class ESIRuleNothing extends ESIRule {

	public ESIRuleNothing() {
	}

	@Override
	public boolean isApplicable() {
		return false;
	}

	@Override
	public boolean checkValue(ESIValue value, ESIVSet dbgInfo) {
		return true;
	}
}

package util.nullcheck;

import flow.SideInput;
import flow.Source;

import mapping.PairMapper;

import result.ResultUtils;

/**
 * {@link PairMapper} that checks each value before returning it.
 */
public final class NullCheckedPairMapper extends PairMapper {
    public NullCheckedPairMapper(Source upstream, SideInput side) {
        super(upstream, side);
    }
    /**
     * Runs ResultUtils.check on each value and returns the same object unchanged.
     */
    @Override public final Object map(Object v) { ResultUtils.check(v); return v; }
}

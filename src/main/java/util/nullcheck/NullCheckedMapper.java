package util.nullcheck;

import flow.Source;

import mapping.Mapper;

import result.ResultUtils;

/**
 * {@link Mapper} that checks each value before returning it.
 */
public final class NullCheckedMapper extends Mapper {
    public NullCheckedMapper(Source upstream) { super(upstream); }
    /**
     * Returns the same object after ResultUtils.check has run on it.
     */
    @Override public final Object map(Object v) { ResultUtils.check(v); return v; }
}

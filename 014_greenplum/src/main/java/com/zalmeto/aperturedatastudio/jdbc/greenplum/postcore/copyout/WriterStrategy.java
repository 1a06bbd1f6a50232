/*
 * Chooses a CopyWriter: DEFAULT hands out one shared DirectCopyWriter, which has no fields, while
 * PARALLEL builds a new ParallelCopyWriter for each CopyState.
 */
package com.zalmeto.aperturedatastudio.jdbc.greenplum.postcore.copyout;

public enum WriterStrategy {

    DEFAULT(new DirectCopyWriter()),
    PARALLEL(null) {
        @Override
        public CopyWriter createWriter(CopyState copyState) {
            return new ParallelCopyWriter(copyState);
        }
    };

    private final CopyWriter writer;

    WriterStrategy(CopyWriter writer) {
        this.writer = writer;
    }

    public CopyWriter createWriter(CopyState copyState) {
        return writer;
    }

}

package com.altero.pugpig.util;

/**
 * A callback taking one value (a block with one argument).
 */
public interface RunnableWith<T> {
    /**
     * Called with one value per run; what a null value means is up to the caller.
     */
    void run(T t);
}

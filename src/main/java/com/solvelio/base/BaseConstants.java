package com.solvelio.base;

/**
 * Base class of com.sellera.neondot.Constants. Its callers read no constant through it, so it
 * holds none.
 */
public class BaseConstants {
}

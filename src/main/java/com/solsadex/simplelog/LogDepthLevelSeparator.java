/*
 * Two named constants, DEFAULT and ALL, with no behavior attached.
 */
package com.solsadex.simplelog;

public enum LogDepthLevelSeparator {
    DEFAULT,
    ALL
}

/*
 * Four ordered constants, DEBUG through ERROR, visible only inside this package.
 */
package com.solsadex.simplelog;

enum LogSeparator {
    DEBUG,
    INFO,
    WARN,
    ERROR
}

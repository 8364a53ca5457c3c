// Stand-in for the driver SDK (not the real SDK): a logger is its level; LogUtilities prints a
// message when its level is at most the logger's (ERROR the most severe, TRACE the least).
package com.simba.support;

public interface ILogger {
    int ERROR = 2;
    int INFO = 4;
    int DEBUG = 5;
    int TRACE = 6;

    int getLevel();
}

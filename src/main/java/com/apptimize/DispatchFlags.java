/*
 * One static int, zero when the class loads; nothing here changes it.
 */
package com.apptimize;

// Debug switch of the message dispatch tasks; 0 lets every message through.
public class DispatchFlags {
    static int flag = 0;
}

/*
 * Checked exception that carries only a message, passed straight to Exception.
 */
package com.ralmevex.me.test;

public class MyException extends Exception {
    public MyException(String msg) {
        super(msg);
    }
}

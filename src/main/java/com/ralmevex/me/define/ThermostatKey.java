/*
 * Public static thermostat key codes: ON is 1, OFF is 0, C19 to C28 run from 2 to 11, H19 to H28
 * run from 12 to 21, and LEARN_KEY is a string. None of them is final, so any caller can reassign
 * them.
 */
package com.ralmevex.me.define;

/**
 * Thermostat key translate
 */
public class ThermostatKey {
    public static String LEARN_KEY = "25";
    public static int ON = 1;
    public static int OFF = 0;

    public static int C19 = 2;
    public static int C20 = 3;
    public static int C21 = 4;
    public static int C22 = 5;
    public static int C23 = 6;
    public static int C24 = 7;
    public static int C25 = 8;
    public static int C26 = 9;
    public static int C27 = 10;
    public static int C28 = 11;

    public static int H19 = 12;
    public static int H20 = 13;
    public static int H21 = 14;
    public static int H22 = 15;
    public static int H23 = 16;
    public static int H24 = 17;
    public static int H25 = 18;
    public static int H26 = 19;
    public static int H27 = 20;
    public static int H28 = 21;


}

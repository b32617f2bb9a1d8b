package com.oblezo.android.pico.policy;

/**
 * The numbers that LoginManager keeps as always allowed (LoginManager.whiteList).
 */
public class WhiteList {
}

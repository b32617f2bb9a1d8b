package com.oblezo.android.pico.pelephone;

/**
 * The Pelephone screens' results: PelephoneResultState tells how a request to the CMMS ended (as for the
 * "Pelephone in" status that ACLocationManagerWrapper updates).
 */
public interface PelephoneLoginGuiListener {
    enum PelephoneResultState { SUCCESS, FAILURE }
}

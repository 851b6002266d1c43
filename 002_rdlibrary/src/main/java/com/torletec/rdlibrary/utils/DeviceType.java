/*
 * The names FMR and IIR match the deviceType strings the tests expect.
 */
package com.torletec.rdlibrary.utils;

/**
 * The biometric record a scanner gives: fingerprint (FMR) or iris (IIR).
 */
public enum DeviceType {
    FMR,
    IIR
}

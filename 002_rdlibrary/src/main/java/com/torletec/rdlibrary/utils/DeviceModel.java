/*
 * Ties each vendor id to a record type and an RD service package; DeviceUtils reads the
 * package-private fields and tries the constants in declared order.
 */
package com.torletec.rdlibrary.utils;

/**
 * The USB scanners the library knows, each with its USB vendor id, its type and the package of its
 * vendor's RD service.
 */
public enum DeviceModel {
    /**
     * No 16-bit USB vendor id equals -1, so Unknown comes back only as DeviceUtils' fallback.
     */
    Unknown(-1, DeviceType.FMR, "unknown"),
    Morpho(0x225D, DeviceType.FMR, "com.scl.rdservice"),
    Secugen(0x1162, DeviceType.FMR, "com.secugen.rdservice"),
    MantraIris(0x2C0F, DeviceType.IIR, "com.mantra.mis100v2.rdservice");

    final int vendorId;
    final DeviceType deviceType;
    final String packageName;

    DeviceModel(int vendorId, DeviceType deviceType, String packageName) {
        this.vendorId = vendorId;
        this.deviceType = deviceType;
        this.packageName = packageName;
    }
}

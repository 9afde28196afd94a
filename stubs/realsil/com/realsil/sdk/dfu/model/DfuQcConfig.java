// Stand-in for the outside DFU library (no registry serves it): a check configuration of an update,
// of which BaseBluetoothDfu.setupQcConfig gives none.
package com.realsil.sdk.dfu.model;

public class DfuQcConfig {
}

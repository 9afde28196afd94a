// Stand-in for the outside DFU library (no registry serves it): the production-test DFU settings,
// of which the callers set none.
package com.realsil.sdk.dfu.model;

public class DfuQcConfig {
}

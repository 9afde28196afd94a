/*
 * Flags that Settings.toBytes reads, directly or through AccSettings, to decide which blocks carry
 * set periods.
 */
package com.lanralix.neurosdk.neuro.protocol;

public class SelectedSettings {
	public boolean needZ = false;
	public boolean needTemp = false;
	public boolean needAcc = false;
	public boolean needEcg = false;
	public boolean needPulseSpo = false;
}

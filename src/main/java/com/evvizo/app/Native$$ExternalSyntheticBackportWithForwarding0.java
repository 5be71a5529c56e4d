/*
 * Empty final class with no members or code of its own.
 */
package com.evvizo.app;

public final class Native$$ExternalSyntheticBackportWithForwarding0 {}

/*
 * Declares an empty final class that has no fields or methods.
 */
package com.pelbevo.weldeto.fragment;

public final class RegisterStep2Fragment$$ExternalSyntheticBackport0 {}

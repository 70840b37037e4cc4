/*
 * Stand-in for the Backendless SDK's fault: a call that failed. See com.backendless.Backendless.
 */
package com.backendless.exceptions;

/**
 * Carries no code or message, unlike the SDK's fault.
 */
public class BackendlessFault {
}

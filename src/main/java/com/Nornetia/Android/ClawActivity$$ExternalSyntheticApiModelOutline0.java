/*
 * Declares an empty final class that has no fields or methods.
 */
package com.Nornetia.Android;

public final class ClawActivity$$ExternalSyntheticApiModelOutline0
{}

// Stands in for TapTap's SDK, which no registry here serves: a plain local replacement.
package com.taptap.sdk.kit.internal.exception;

public class TapTapException extends Exception {
}

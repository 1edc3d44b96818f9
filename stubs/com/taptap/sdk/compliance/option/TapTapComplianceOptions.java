// Stands in for TapTap's SDK, which no registry here serves: a plain local replacement.
package com.taptap.sdk.compliance.option;

public class TapTapComplianceOptions {
    public TapTapComplianceOptions(boolean first, boolean second) {
    }
}

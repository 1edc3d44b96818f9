// Stands in for TapTap's SDK, which no registry here serves: a plain local replacement.
package com.taptap.sdk.compliance;

import java.util.Map;

public interface TapTapComplianceCallback {
    void onComplianceResult(int code, Map<String, ?> extra);
}

/*
 * Builds the payment library's configuration on demand from a trimmed key literal. A non-blank key
 * enables the signature security check with that key, and a blank key disables the check.
 */
package app.bridge;

import kotlin.jvm.functions.Function0;

import ir.cafebazaar.poolakey.config.PaymentConfiguration;
import ir.cafebazaar.poolakey.config.SecurityCheck;

import kotlin.text.StringsKt;

public final class PaymentConfigProvider implements Function0<Object> {
    @Override
    public final Object invoke() {
        String bazaarKey = StringsKt.trim((CharSequence) "YOUR_BAZAAR_RSA_PUBLIC_KEY").toString();

        SecurityCheck securityCheck;
        if (StringsKt.isBlank(bazaarKey)) {
            securityCheck = SecurityCheck.Disable.INSTANCE;
        } else {
            securityCheck = new SecurityCheck.Enable(bazaarKey);
        }
        return new PaymentConfiguration(securityCheck, true);
    }
}

package app.bridge;

import functions.Action;

import ir.cafebazaar.poolakey.config.PaymentConfiguration;
import ir.cafebazaar.poolakey.config.SecurityCheck;

import text.StringFunctions;

public final class PaymentConfigProvider implements Action {
    @Override
    public final Object invoke() {
        String bazaarKey = StringFunctions.trim("YOUR_BAZAAR_RSA_PUBLIC_KEY").toString();

        SecurityCheck securityCheck;
        if (StringFunctions.isBlank(bazaarKey)) {
            securityCheck = SecurityCheck.Disable.INSTANCE;
        } else {
            securityCheck = new SecurityCheck.Enable(bazaarKey);
        }
        return new PaymentConfiguration(securityCheck, true);
    }
}

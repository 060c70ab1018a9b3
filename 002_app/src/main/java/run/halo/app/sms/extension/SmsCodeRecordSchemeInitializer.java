package run.halo.app.sms.extension;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

import run.halo.app.extension.SchemeManager;

/**
 * Registers the SmsCodeRecord scheme with the host when the root context starts.
 */
@Component
class SmsCodeRecordSchemeInitializer implements InitializingBean {

    private final SchemeManager schemeManager;

    SmsCodeRecordSchemeInitializer(SchemeManager schemeManager) {
        this.schemeManager = schemeManager;
    }

    @Override
    public void afterPropertiesSet() {
        schemeManager.register(SmsCodeRecord.class);
    }
}

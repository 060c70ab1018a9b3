/*
 * Sends SMS verification codes through a provider built from the stored notifier config, and
 * checks the codes users submit. Sign-up, login and phone-change sends go through one
 * SmsCodeRecord per phone. The record is first claimed with a random claim id, by creating it or
 * by updating it. The provider is then called off the event loop, and the code, start time,
 * duration and purpose are stored only while that claim id still matches; a failed or cancelled
 * send releases the claim. Checking reads the same record and compares code, purpose and expiry.
 * verifySmsProvider and sendPhoneCode send codes without writing any record.
 */
package run.halo.app.sms.service.impl;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Clock;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import run.halo.app.core.extension.User;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.MetadataUtil;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.Queries;
import run.halo.app.infra.exception.DuplicateNameException;
import run.halo.app.infra.exception.NotFoundException;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.notification.NotifierConfigStore;
import run.halo.app.sms.entity.SmsSendRequest;
import run.halo.app.sms.exception.SmsError;
import run.halo.app.sms.extension.SmsCodeRecord;
import run.halo.app.sms.properties.SmsProperties;
import run.halo.app.sms.service.AbstractSmsService;
import run.halo.app.sms.service.SmsService;
import run.halo.app.sms.service.aliyun.AliyunPnvsSmsService;
import run.halo.app.sms.service.aliyun.AliyunSmsService;
import run.halo.app.sms.service.local.LocalSmsService;
import run.halo.app.sms.service.tencent.TencentSmsService;
import run.halo.app.sms.service.ucloud.UcloudSmsService;
import run.halo.app.sms.utils.SmsUtils;

@Slf4j
@Service
@RequiredArgsConstructor
public class SmsServiceImpl implements SmsService {

    /**
     * Reads and writes User and SmsCodeRecord extensions; record updates use optimistic
     * versioning, which the conflict handling below relies on.
     */
    private final ReactiveExtensionClient client;

    /**
     * Holds the SMS sender configuration that fetchSmsProperties reads under NOTIFIER_KEY.
     */
    private final NotifierConfigStore notifierConfigStore;

    /**
     * Source of every timestamp and expiry check here, including record start times, isExpired and
     * the expiry returned by sendPhoneCode.
     */
    private Clock clock = Clock.systemDefaultZone();

    /**
     * Key under which the SMS sender config is stored and fetched.
     */
    private static final String NOTIFIER_KEY = "default-sms-notifier";

    /**
     * Package-private so a fixed clock can replace the system clock; it affects only calls made
     * after it is set.
     */
    void setClock(Clock clock) {
        this.clock = clock;
    }

    /**
     * Sends a test code to the logged-in user's own phone using the given properties, which need
     * not be saved, and then discards the code. Checks run in order: login, phone present, phone
     * format, known provider; a send failure carries its message as the error argument. If no
     * security context exists, getContext is empty and the result completes without sending.
     */
    @Override
    public Mono<Void> verifySmsProvider(SmsProperties properties) {
        return Mono.just(properties)
            .flatMap(smsProperties -> ReactiveSecurityContextHolder.getContext()
            .flatMap(securityContext -> {
                var authentication = securityContext.getAuthentication();
                if (authentication == null
                    || authentication instanceof AnonymousAuthenticationToken) {
                    return Mono.error(new SmsError("User not login!", null,
                            "problemDetail.sms.user.not.login", null));
                }
                var name = authentication.getName();
                return client.fetch(User.class, name).flatMap(user -> {
                    var phone = user.getSpec().getPhone();
                    if (!StringUtils.hasText(phone)) {
                        return Mono.error(new SmsError("User phone number is null!",
                            null, "problemDetail.sms.user.phone.not.set", null));
                    }
                    if (!SmsUtils.isPhone(phone)) {
                        return Mono.error(new SmsError("Phone number format error!", null,
                                "problemDetail.sms.phone.formatter.error", null));
                    }
                    var smsProviderService = getSmsProviderService(smsProperties);
                    if (smsProviderService == null) {
                        return Mono.error(new SmsError("Sms provider not exist!", null,
                                "problemDetail.sms.provider.not.exist", null));
                    }
                    // sendSms blocks, so it runs on boundedElastic and the result moves back to
                    // the parallel scheduler; any exception becomes an SmsError.
                    return Mono.fromCallable(() -> {
                        var code = SmsUtils.generateTokenCode(smsProperties.getCodeLength());
                        smsProviderService.sendSms(phone, code);
                        return code;
                    }).subscribeOn(Schedulers.boundedElastic())
                        .publishOn(Schedulers.parallel())
                        .onErrorMap(Exception.class, e -> {
                            log.error("Send Message Error:", e);
                            return new SmsError("Send Message Error", e, "problemDetail.sms.verify.failed", new Object[]{e.getMessage()});
                        })
                        .then();
                });
            }));
    }

    /**
     * The registration check runs first, before the config and phone-format checks. A login send
     * needs the phone to belong to a user, and a sign send needs it to be free. A missing or
     * disabled config then fails with provider.not.set.
     */
    @Override
    public Mono<Void> sendSmsMessage(SmsSendRequest smsSendRequest) {
        return verifySendRequest(smsSendRequest)
            .then(fetchSmsProperties()
                .switchIfEmpty(Mono.error(new SmsError("Send Message Error",
                    null, "problemDetail.sms.provider.not.set", null))))
            .flatMap(smsProperties -> {
                if (!SmsUtils.isPhone(smsSendRequest.getPhoneNum())) {
                    return Mono.error(new SmsError("Phone number format error!", null,
                        "problemDetail.sms.phone.formatter.error", null));
                }
                // Only the sign type maps to SIGN_UP; every other type stores a LOGIN code, and
                // the purpose must match later in matchSmsCode.
                var smsCodePurpose = smsSendRequest.getSendType() == SmsSendRequest.SendType.sign
                        ? SmsCodePurpose.SIGN_UP : SmsCodePurpose.LOGIN;
                return sendMessageOnly(smsSendRequest.getPhoneNum(), smsProperties,
                        smsCodePurpose).then();
            });
    }

    /**
     * Hands the code and its expiry back to the caller and stores no record, so no resend
     * throttling applies. Example: a timeout of 300 at 12:00:00 gives an expiresAt of 12:05:00.
     */
    @Override
    public Mono<SentResult> sendPhoneCode(String phone) {
        if (!SmsUtils.isPhone(phone)) {
            return Mono.error(new SmsError("Phone number format error!", null,
                    "problemDetail.sms.phone.formatter.error", null));
        }
        return fetchSmsProperties()
            .switchIfEmpty(Mono.error(new SmsError("Send Message Error",
                null, "problemDetail.sms.provider.not.set", null)))
            .flatMap(smsProperties -> {
                var smsProviderService = getSmsProviderService(smsProperties);
                if (smsProviderService == null) {
                    return Mono.error(new NotFoundException("No sms provider found."));
                }
                return Mono.fromCallable(() -> {
                    var code = SmsUtils.generateTokenCode(smsProperties.getCodeLength());
                    smsProviderService.sendSms(phone, code);
                    var result = new SentResult();
                    result.setCode(code);
                    result.setExpiresAt(clock.instant().plusSeconds(smsProperties.getTimeout().intValue()));
                    return result;
                }).subscribeOn(Schedulers.boundedElastic())
                    .publishOn(Schedulers.parallel())
                    .onErrorMap(Exception.class, e -> {
                        log.error("Send Message Error:", e);
                        return new SmsError("Send Message Error", e,
                            "problemDetail.sms.send.failed", null);
                    });
            });
    }

    /**
     * Sends a PHONE_UPDATE code to a new number for the logged-in user. It checks login and format
     * before loading the config, and it rejects a number that another user already holds.
     */
    @Override
    public Mono<Void> sendSmsMessageByUpdateUserInfo(SmsSendRequest smsSendRequest) {
        return ReactiveSecurityContextHolder.getContext()
            .flatMap(securityContext -> {
                var authentication = securityContext.getAuthentication();
                if (authentication == null
                    || authentication instanceof AnonymousAuthenticationToken) {
                    return Mono.error(new SmsError("User not login!", null,
                            "problemDetail.sms.user.not.login", null));
                }
                if (!SmsUtils.isPhone(smsSendRequest.getPhoneNum())) {
                    return Mono.error(new SmsError("Phone number format error!", null,
                            "problemDetail.sms.phone.formatter.error", null));
                }
                var name = securityContext.getAuthentication().getName();
                return fetchSmsProperties()
                        .switchIfEmpty(Mono.error(new SmsError("Send Message Error",
                                null, "problemDetail.sms.provider.not.set", null)))
                        .flatMap(smsProperties -> {
                            // The predicate runs over every user. Names are compared ignoring
                            // case, so the caller's own current number does not count as taken and
                            // can be sent to again.
                            var phoneTakenByOtherUser = client
                                    .list(User.class, u -> smsSendRequest.getPhoneNum()
                                                    .equals(u.getSpec().getPhone())
                                                    && !u.getMetadata().getName()
                                                    .equalsIgnoreCase(name),
                                            null)
                                    .hasElements();
                            return phoneTakenByOtherUser.flatMap(hasElements -> {
                                if (hasElements) {
                                    return Mono.error(new SmsError("The phone number already exists!",
                                        null, "problemDetail.sms.phone.has.exists", null));
                                }
                                return sendMessageOnly(smsSendRequest.getPhoneNum(),
                                        smsProperties, SmsCodePurpose.PHONE_UPDATE).then();
                            });
                        });
            });
    }

    /**
     * Validates without consuming, so the same code passes this check again until it expires or is
     * verified.
     */
    @Override
    public Mono<Void> checkSmsCode(String phone, String code, SmsCodePurpose purpose) {
        return matchSmsCode(phone, code, purpose).then();
    }

    /**
     * Consumes on success, so a second verify of the same code fails with a code error because the
     * stored code is now blank.
     */
    @Override
    public Mono<Void> verifySmsCode(String phone, String code, SmsCodePurpose purpose) {
        return matchSmsCode(phone, code, purpose).flatMap(this::consume);
    }

    /**
     * Checks run in this order: phone format, blank code, record present and not deleted, code
     * equal ignoring case, purpose annotation, expiry. Because expiry comes last, a wrong code on
     * an expired record reports a code error, not an invalid one. A LOGIN code never satisfies a
     * PHONE_UPDATE check because the purpose names differ.
     */
    private Mono<SmsCodeRecord> matchSmsCode(String phone, String code, SmsCodePurpose purpose) {
        if (!SmsUtils.isPhone(phone)) {
            return Mono.error(phoneFormatError());
        }
        if (!StringUtils.hasText(code)) {
            return Mono.error(codeError(null));
        }
        return client.fetch(SmsCodeRecord.class, SmsCodeRecord.reservationName(phone))
                .filter(record -> !ExtensionUtil.isDeleted(record))
                .switchIfEmpty(Mono.defer(() -> Mono.error(codeNotFound())))
                .flatMap(record -> {
                    var spec = record.getSpec();
                    if (spec == null || !StringUtils.hasText(spec.getCode())
                            || !spec.getCode().equalsIgnoreCase(code)) {
                        return Mono.error(codeError(null));
                    }
                    var annotations = record.getMetadata().getAnnotations();
                    if (annotations == null
                            || !purpose.name().equals(annotations.get("sms.halo.run/code-purpose"))) {
                        return Mono.error(codeError(null));
                    }
                    if (isExpired(record)) {
                        return Mono.error(codeInvalid());
                    }
                    return Mono.just(record);
                });
    }

    /**
     * Clears the code and both annotations but keeps the record, so isSendBlocked stops blocking
     * and a new code can be sent at once. If two verifies race, the later optimistic update
     * conflicts and is reported as a code error, so only one succeeds.
     */
    private Mono<Void> consume(SmsCodeRecord record) {
        record.getSpec().setCode(null);
        var annotations = mutableAnnotations(record);
        annotations.remove("sms.halo.run/code-purpose");
        annotations.remove("sms.halo.run/claim");
        return client.update(record)
                .onErrorMap(OptimisticLockingFailureException.class, this::codeError)
                .then();
    }

    /**
     * Expired once now is not before start plus duration seconds. Example: start 12:00:00 with
     * duration 300 is expired from exactly 12:05:00. A duration of 0, set by releaseClaim, is
     * expired immediately.
     */
    private boolean isExpired(SmsCodeRecord record) {
        var spec = record.getSpec();
        return !clock.instant().isBefore(spec.getCreateInstant()
                .plusSeconds(spec.getDuration().intValue()));
    }

    /**
     * A new send is refused only while an unexpired record holds a code or an active claim.
     * Deleted, spec-less or expired records never block.
     */
    private boolean isSendBlocked(SmsCodeRecord record) {
        if (ExtensionUtil.isDeleted(record) || record.getSpec() == null || isExpired(record)) {
            return false;
        }
        if (StringUtils.hasText(record.getSpec().getCode())) {
            return true;
        }
        var annotations = record.getMetadata().getAnnotations();
        return annotations != null
                && StringUtils.hasText(annotations.get("sms.halo.run/claim"));
    }

    /**
     * Builds the provider first, then either reserves the existing record or creates one, sends,
     * and stores the code. SmsErrors such as codeNotExpired pass through unchanged; any other
     * failure, including the IllegalStateExceptions from storeCode, becomes a send.failed
     * SmsError.
     */
    private Mono<SmsCodeRecord> sendMessageOnly(String phone,
                                                SmsProperties smsProperties,
                                                SmsCodePurpose purpose) {
        var smsProviderService = getSmsProviderService(smsProperties);
        if (smsProviderService == null) {
            return Mono.error(new NotFoundException("No sms provider found."));
        }
        var name = SmsCodeRecord.reservationName(phone);
        return client.fetch(SmsCodeRecord.class, name)
                .flatMap(existing -> reserveExisting(existing, phone, smsProperties))
                .switchIfEmpty(Mono.defer(() -> createReservation(phone, smsProperties)))
                .flatMap(claimed -> sendAndStore(smsProviderService, phone, smsProperties,
                    purpose, claimed))
                .onErrorMap(error -> !(error instanceof SmsError), error -> {
                    log.error("Send Message Error:", error);
                    return new SmsError("Failed to send SMS", error,
                            "problemDetail.sms.send.failed", null);
                });
    }

    /**
     * A record without a spec, or one that is being deleted, is reported as still busy, the same
     * as an active code or claim.
     */
    private Mono<SmsCodeRecord> reserveExisting(SmsCodeRecord existing, String phone,
                                                SmsProperties smsProperties) {
        if (existing.getSpec() == null || ExtensionUtil.isDeleted(existing)
                || isSendBlocked(existing)) {
            return Mono.error(codeNotExpired());
        }
        return claim(existing, phone, smsProperties);
    }

    /**
     * A DuplicateNameException means a concurrent request created the record first. That record is
     * then fetched and claimed under the same rules, and if it has vanished the request fails as
     * not expired.
     */
    private Mono<SmsCodeRecord> createReservation(String phone, SmsProperties smsProperties) {
        var record = newReservation(phone, smsProperties, UUID.randomUUID().toString());
        return client.create(record)
                .onErrorResume(DuplicateNameException.class, error ->
                        client.fetch(SmsCodeRecord.class, record.getMetadata().getName())
                                .flatMap(existing -> reserveExisting(existing, phone,
                                        smsProperties))
                                .switchIfEmpty(Mono.error(codeNotExpired())));
    }

    /**
     * An optimistic-lock conflict means another request changed the record between fetch and
     * update; that is reported as busy, not retried.
     */
    private Mono<SmsCodeRecord> claim(SmsCodeRecord existing, String phone,
                                      SmsProperties smsProperties) {
        existing.getSpec().setPhone(phone);
        applyClaim(existing, smsProperties, UUID.randomUUID().toString());
        return client.update(existing)
                .onErrorMap(OptimisticLockingFailureException.class,
                        error -> codeNotExpired());
    }

    /**
     * The claim id is taken from the claimed record so that storeCode and releaseClaim act only
     * while this request still owns the reservation.
     */
    private Mono<SmsCodeRecord> sendAndStore(AbstractSmsService smsProviderService,
                                             String phone,
                                             SmsProperties smsProperties,
                                             SmsCodePurpose purpose,
                                             SmsCodeRecord claimed) {
        var annotations = claimed.getMetadata().getAnnotations();
        if (annotations == null || !StringUtils.hasText(annotations.get("sms.halo.run/claim"))) {
            return Mono.error(new IllegalStateException("SMS reservation has no claim"));
        }
        var claimId = annotations.get("sms.halo.run/claim");
        var phoneCode = SmsUtils.generateTokenCode(smsProperties.getCodeLength());
        // The claim is released if sending or storing fails or is cancelled
        return Mono.usingWhen(
            Mono.just(claimed),
            held -> Mono.fromCallable(() -> {
                        // The code is stored only after sendSms returns, so a failed send never
                        // leaves a usable code. The completion hook does nothing because storeCode
                        // has already removed the claim.
                        smsProviderService.sendSms(phone, phoneCode);
                        return phoneCode;
                    })
                    .subscribeOn(Schedulers.boundedElastic())
                    .flatMap(sentCode -> storeCode(held.getMetadata().getName(), claimId,
                        sentCode, purpose, smsProperties)),
            held -> Mono.empty(),
            (held, error) -> releaseClaim(held.getMetadata().getName(), claimId),
            held -> releaseClaim(held.getMetadata().getName(), claimId)
        );
    }

    /**
     * Re-fetches for the latest version before writing. If the claim id changed, the reservation
     * was taken over and nothing is stored. The start time is reset to when the code is stored, so
     * the full timeout counts from delivery, not from the reservation.
     */
    private Mono<SmsCodeRecord> storeCode(String name, String claimId, String phoneCode,
                                          SmsCodePurpose purpose, SmsProperties smsProperties) {
        return client.fetch(SmsCodeRecord.class, name)
                .switchIfEmpty(Mono.error(new IllegalStateException("SMS reservation disappeared")))
                .flatMap(latest -> {
                    var annotations = latest.getMetadata().getAnnotations();
                    if (annotations == null
                            || !claimId.equals(annotations.get("sms.halo.run/claim"))) {
                        return Mono.error(new IllegalStateException("SMS reservation was replaced"));
                    }
                    latest.getSpec().setCode(phoneCode);
                    latest.getSpec().setCreateInstant(clock.instant());
                    latest.getSpec().setDuration(smsProperties.getTimeout());
                    var mutable = mutableAnnotations(latest);
                    mutable.remove("sms.halo.run/claim");
                    mutable.put("sms.halo.run/code-purpose", purpose.name());
                    return client.update(latest);
                });
    }

    /**
     * Acts only if the record still carries this claim id. It blanks the code and sets the
     * duration to 0, so isExpired treats the record as expired and new sends are allowed.
     * Conflicts and other errors are logged and swallowed so that cleanup never replaces the
     * original failure.
     */
    private Mono<Void> releaseClaim(String name, String claimId) {
        return client.fetch(SmsCodeRecord.class, name)
                .flatMap(latest -> {
                    var annotations = latest.getMetadata().getAnnotations();
                    if (ExtensionUtil.isDeleted(latest) || annotations == null
                            || !claimId.equals(annotations.get("sms.halo.run/claim"))) {
                        return Mono.empty();
                    }
                    latest.getSpec().setCode(null);
                    latest.getSpec().setDuration(0);
                    var mutable = mutableAnnotations(latest);
                    mutable.remove("sms.halo.run/claim");
                    mutable.remove("sms.halo.run/code-purpose");
                    return client.update(latest)
                            .onErrorResume(OptimisticLockingFailureException.class, error -> Mono.empty())
                            .then();
                })
                .onErrorResume(error -> {
                    log.warn("Failed to release SMS code reservation", error);
                    return Mono.empty();
                })
                .then();
    }

    /**
     * Builds an unsaved record named and labelled by phone, with the claim annotation and no code.
     * Its start time and duration make the claim expire after one timeout, even if it is never
     * released.
     */
    private SmsCodeRecord newReservation(String phone,
                                         SmsProperties smsProperties,
                                         String claimId) {
        var record = new SmsCodeRecord();
        var metadata = new Metadata();
        metadata.setName(SmsCodeRecord.reservationName(phone));
        metadata.setLabels(Map.of("sms.halo.run/phone", phone));
        record.setMetadata(metadata);
        mutableAnnotations(record).put("sms.halo.run/claim", claimId);

        var spec = new SmsCodeRecord.CodeRecordSpec();
        spec.setPhone(phone);
        spec.setCreateInstant(clock.instant());
        spec.setDuration(smsProperties.getTimeout());
        record.setSpec(spec);
        return record;
    }

    /**
     * Resets an existing record to a freshly claimed state. The old code and purpose are dropped,
     * so a previous code cannot be checked while the new one is being sent.
     */
    private void applyClaim(SmsCodeRecord record, SmsProperties smsProperties, String claimId) {
        var spec = record.getSpec();
        spec.setCode(null);
        spec.setCreateInstant(clock.instant());
        spec.setDuration(smsProperties.getTimeout());

        var annotations = mutableAnnotations(record);
        annotations.remove("sms.halo.run/code-purpose");
        annotations.put("sms.halo.run/claim", claimId);
    }

    /**
     * Copies the annotations into a new HashMap and sets it on the metadata, so callers can put
     * and remove entries even when the existing map cannot be changed. Edits must go through the
     * returned map.
     */
    private static Map<String, String> mutableAnnotations(SmsCodeRecord record) {
        var annotations = new HashMap<String, String>(MetadataUtil.nullSafeAnnotations(record));
        record.getMetadata().setAnnotations(annotations);
        return annotations;
    }

    /**
     * Shared by every busy case: an active code or claim, a lost update race, or an unusable
     * existing record.
     */
    private static SmsError codeNotExpired() {
        return new SmsError("Captcha not expired!", null, "problemDetail.sms.code.not.expired", null);
    }

    private static SmsError phoneFormatError() {
        return new SmsError("Phone number format error!", null,
                "problemDetail.sms.phone.formatter.error", null);
    }

    private static SmsError codeNotFound() {
        return new SmsError("Sms message not found", null,
                "problemDetail.run.halo.app.sms.security.exception.SmsCodeNotFoundException", null);
    }

    private static SmsError codeInvalid() {
        return new SmsError("Sms message invalid", null,
                "problemDetail.run.halo.app.sms.security.exception.SmsCodeInvalidException", null);
    }

    /**
     * Takes a cause so that it can serve as the mapper for optimistic-lock conflicts in consume.
     */
    private SmsError codeError(Throwable cause) {
        return new SmsError("Sms code error", cause,
                "problemDetail.run.halo.app.sms.security.exception.SmsCodeErrorException", null);
    }

    /**
     * Counts users whose spec.phone equals the number and who are not being deleted. A login send
     * needs at least one such user and fails with UNAUTHORIZED otherwise; a sign send needs none.
     * Other send types pass either way.
     */
    private Mono<Void> verifySendRequest(SmsSendRequest smsSendRequest) {
        var listOptions = ListOptions.builder()
                .andQuery(Queries.equal("spec.phone", smsSendRequest.getPhoneNum()))
                .andQuery(ExtensionUtil.notDeleting())
                .build();
        var phoneRegistered = client.listAll(User.class, listOptions, ExtensionUtil.defaultSort()).hasElements();
        return phoneRegistered.flatMap(hasElements -> {
            if (smsSendRequest.getSendType().equals(SmsSendRequest.SendType.login) && !hasElements) {
                return Mono.error(new SmsError("The phone number does not exists",
                    HttpStatus.UNAUTHORIZED, null, "problemDetail.sms.phone.not.exists", null));
            }
            if (smsSendRequest.getSendType().equals(SmsSendRequest.SendType.sign) && hasElements) {
                return Mono.error(new SmsError("The phone number already exists",
                        null, "problemDetail.sms.phone.has.exists", null));
            }
            return Mono.empty();
        });
    }

    /**
     * Creates a new provider instance from the config on every call. Provider values not listed
     * return null, and callers turn that into an error.
     */
    private AbstractSmsService getSmsProviderService(SmsProperties smsProperties) {
        return switch (smsProperties.getProvider()) {
            case aliyun -> new AliyunSmsService(smsProperties);
            case aliyunPnvs -> new AliyunPnvsSmsService(smsProperties);
            case tencent -> new TencentSmsService(smsProperties);
            case local -> new LocalSmsService(smsProperties);
            case ucloud -> new UcloudSmsService(smsProperties);
            default -> null;
        };
    }

    /**
     * Converts the stored JSON into SmsProperties. A disabled config becomes empty, which callers
     * report as provider.not.set.
     */
    private Mono<SmsProperties> fetchSmsProperties() {
        return notifierConfigStore.fetchSenderConfig(NOTIFIER_KEY)
                .map(config -> convertValue(config, SmsProperties.class))
                .filter(SmsProperties::isEnable);
    }

    /**
     * Uses Jackson's convertValue, which maps the tree onto the target type without writing it out
     * as text.
     */
    private <T> T convertValue(JsonNode jsonNode, Class<T> clazz) {
        return JsonUtils.DEFAULT_JSON_MAPPER.convertValue(jsonNode, clazz);
    }

}

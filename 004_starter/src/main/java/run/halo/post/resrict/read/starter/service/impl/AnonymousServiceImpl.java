/*
 * Handles the anonymous reader flows that unlock restricted posts and single pages: a scan-code
 * flow and an answer flow. In the scan-code flow, getQrSetting gives the browser a session cookie
 * and a ScanCodeRecord named after it. The reader sends that record's original code as a chat
 * message, and replyMpMessage finds the matching init record and replies with its respond code.
 * verifyMpWord then marks the record completed when the reader types the respond code back. In the
 * answer flow, verifyWord compares the submitted answer with one resolved from annotations or a
 * Secret, and stores an AnswerRecord tied to a session cookie. Settings come from the "basic"
 * group, and every record is read and written through the shared extension client.
 */
package run.halo.post.resrict.read.starter.service.impl;

import java.io.StringReader;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Calendar;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.http.HttpCookie;
import org.springframework.http.ResponseCookie;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.Exceptions;
import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.content.SinglePage;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.MetadataUtil;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Secret;
import run.halo.app.plugin.ReactiveSettingFetcher;
import run.halo.post.resrict.read.starter.aes.SHA1;
import run.halo.post.resrict.read.starter.aes.WXBizMsgCrypt;
import run.halo.post.resrict.read.starter.constant.RestrictType;
import run.halo.post.resrict.read.starter.constant.ScanStatus;
import run.halo.post.resrict.read.starter.entity.PostScanCodeResult;
import run.halo.post.resrict.read.starter.entity.setting.PostRestrictConfig;
import run.halo.post.resrict.read.starter.exception.RetryException;
import run.halo.post.resrict.read.starter.extension.AnswerRecord;
import run.halo.post.resrict.read.starter.extension.ScanCodeRecord;
import run.halo.post.resrict.read.starter.request.AnswerCheckRequest;
import run.halo.post.resrict.read.starter.request.QrCheckRequest;
import run.halo.post.resrict.read.starter.service.AnonymousService;

/**
 * Stateless apart from the injected setting fetcher and extension client, so each request's state
 * lives only in cookies and stored records.
 */
@Slf4j
@Service
@AllArgsConstructor
public class AnonymousServiceImpl implements AnonymousService {

  /**
   * Annotation keys read from Post and SinglePage metadata; ANNOTATION_ANSWER_VALUE is also the
   * key looked up inside a Secret's string data.
   */
  private static final String ANNOTATION_RESTRICT_TYPE = "restrict_type";
  private static final String ANNOTATION_ANSWER_VALUE = "answerVal";
  private static final String ANNOTATION_ANSWER_SECRET_NAME = "answerSecretName";
  private final ReactiveSettingFetcher settingFetcher;
  private final ReactiveExtensionClient client;

  /**
   * Answers the callback handshake by echoing echostr only when the signature built from the
   * configured token, timestamp and nonce matches; any mismatch, exception or absent config gives
   * 400.
   */
  @Override
  public Mono<ServerResponse> verifyMpConnect(ServerRequest request) {

    // Optional.get throws NoSuchElementException when a parameter is absent, so all four must be
    // present before the config is even fetched.
    String echostr = request.queryParam("echostr").get();
    String timestamp = request.queryParam("timestamp").get();
    String nonce = request.queryParam("nonce").get();
    String signature = request.queryParam("signature").get();
    return settingFetcher.fetch("basic", PostRestrictConfig.class).flatMap(
        config -> {
          PostRestrictConfig.QrGroup group = config.getQrGroup();
          try {
            if (SHA1.validateMp(group.getToken(), timestamp, nonce, signature)) {
              return ServerResponse.ok().bodyValue(echostr);
            }
          } catch (Exception e) {
            log.error("解密失败:", e);
          }
          return ServerResponse.badRequest().build();
        }).switchIfEmpty(ServerResponse.badRequest().build());

  }

  /**
   * Handles an incoming chat message: it verifies or decrypts the body, reads the message fields,
   * and replies either with the respond code of an open scan-code record whose original code
   * equals the content, or with a keyword reply.
   */
  @Override
  public Mono<ServerResponse> replyMpMessage(ServerRequest request) {

    System.out.println("*************************reply messages************************");
    // getFirst gives null for an absent parameter; msg_signature is used only for encrypted bodies
    // and signature only for plain ones.
    String msgSignature = request.queryParams().getFirst("msg_signature");
    String timestamp = request.queryParams().getFirst("timestamp");
    String nonce = request.queryParams().getFirst("nonce");
    String signature = request.queryParams().getFirst("signature");
    return request.bodyToMono(String.class).flatMap(body -> {
      try {
        System.out.println("*************************body:" + body);
        return settingFetcher.fetch("basic", PostRestrictConfig.class)
            .filter(PostRestrictConfig::isAllowQR)
            .flatMap(conf -> {
          PostRestrictConfig.QrGroup group = conf.getQrGroup();
          try {
            String msg = body;
            // The same flag decides both how the request is read and whether the reply is
            // encrypted.
            boolean encryptFlag = isEncryptBody(body);
            WXBizMsgCrypt wxBizMsgCrypt =
                new WXBizMsgCrypt(group.getToken(), group.getEncodingAESKey(),
                    group.getAppId());
            // Encrypted bodies go through decryptMsg with msg_signature, while plain bodies must
            // pass the token signature check before any parsing.
            if (encryptFlag) {
              msg = wxBizMsgCrypt.decryptMsg(msgSignature, timestamp, nonce, body);
            } else if (!SHA1.validateMp(group.getToken(), timestamp, nonce, signature)) {
              return ServerResponse.badRequest().bodyValue("error");
            }
            Document document = parseXml(msg);
            Element element = document.getRootElement();
            String toUserName = element.elementText("ToUserName");
            String fromUserName = element.elementText("FromUserName");
            String msgType = element.elementText("MsgType");
            String content = element.elementText("Content");
            // Looks for an init record whose original code equals the message text exactly; a
            // completed record never matches, so each code can only be answered while it is open.
            return client.list(ScanCodeRecord.class,
                    postScanCodeRecord -> postScanCodeRecord.getSpec().getStatus()
                        .equals(ScanStatus.init) && postScanCodeRecord.getSpec().getOriginalCode()
                        .equals(content),
                    null)
                .collectList()
                .flatMap(records -> records.isEmpty() ?
                    Mono.error(
                        new RetryException("Not Found Post ScanCode Records!")
                    ) :
                    Mono.just(records.get(0))
                )
                .retryWhen(Retry.backoff(5, Duration.ofMillis(100))
                    .filter(RetryException.class::isInstance))
                .flatMap(postScanCodeRecord -> replyMessage(
                    postScanCodeRecord.getSpec().getRespondCode(), fromUserName, toUserName,
                    msgType, encryptFlag, wxBizMsgCrypt, nonce))
                .switchIfEmpty(
                    toReplyRespon(group, content, fromUserName, toUserName, msgType,
                        encryptFlag, wxBizMsgCrypt, nonce))
                .onErrorResume(ex -> {
                  // After the retries run out, Reactor signals a retry-exhausted error, and the
                  // message is treated as ordinary text for the keyword reply instead of a code.
                  if (Exceptions.isRetryExhausted(ex)) {
                    // 这里可以处理重试耗尽的情况
                    return toReplyRespon(group, content, fromUserName, toUserName, msgType,
                        encryptFlag, wxBizMsgCrypt, nonce);
                  }
                  // Any other failure, such as an error from the client, ends in 400.
                  return ServerResponse.badRequest().bodyValue("error");
                });
          } catch (Exception e) {
            // Catches failures from building the crypto object, decrypting or parsing the message.
            return ServerResponse.badRequest().bodyValue("error");
          }
        }).switchIfEmpty(ServerResponse.badRequest().bodyValue("error"));

      } catch (Exception e) {
        // Catches anything thrown synchronously while the settings pipeline is assembled.
        log.error("xml parse error:", e);
        return ServerResponse.badRequest().bodyValue("error");
      }
    });

  }

  /**
   * Hands out a scan code for the object named by objMetadataName and kind, but only when QR is
   * allowed and a QR image is configured; otherwise it answers 400.
   */
  @Override
  public Mono<ServerResponse> getQrSetting(ServerRequest request) {
    MultiValueMap<String, String> params = request.queryParams();
    String objMetadataName = params.getFirst("objMetadataName");
    String kind = params.getFirst("kind");
    return settingFetcher.fetch("basic", PostRestrictConfig.class)
        .filter(PostRestrictConfig::isAllowQR)
        .map(PostRestrictConfig::getQrGroup)
        .filter(g -> StringUtils.hasText(g.getQrImg()))
        .flatMap(qrGroup -> {
          // The session key doubles as the ScanCodeRecord name, so one browser keeps a single
          // record for as long as it keeps the cookie.
          MultiValueMap<String, HttpCookie> cookies = request.exchange().getRequest().getCookies();
          String sessionKey = "";
          if (cookies.containsKey("SCANCODE_SESSION_KEY")) {
            sessionKey = cookies.getFirst("SCANCODE_SESSION_KEY").getValue();
          } else {
            // A new visitor gets a random UUID in an httpOnly cookie at path "/", so verifyMpWord
            // can later find the same record.
            sessionKey = UUID.randomUUID().toString();
            ResponseCookie.ResponseCookieBuilder builder =
                ResponseCookie.from("SCANCODE_SESSION_KEY", sessionKey).path("/").httpOnly(true);
            request.exchange().getResponse().addCookie(builder.build());
          }
          return createScanCodeRecord(qrGroup, sessionKey, objMetadataName, kind);
        }).switchIfEmpty(ServerResponse.badRequest().bodyValue("not found config,Please connect admin"));
  }

  /**
   * Returns the session's existing record unchanged, so later calls with another object do not
   * rewrite it. Otherwise it creates one with a random original code, and reuses the respond code
   * of an open record that already holds the same original code. For example, if 4821 is drawn and
   * an init record already pairs 4821 with 3307, the new record also gets 3307, so replyMpMessage
   * replies correctly whichever of the two it matches.
   */
  private Mono<ServerResponse> createScanCodeRecord(PostRestrictConfig.QrGroup qrGroup,
      String sessionKey, String objMetadataName, String kind) {
    return client.fetch(ScanCodeRecord.class, sessionKey)
        .switchIfEmpty(Mono.defer(() -> {
          String originalCode = getRandowNum();
          return client.list(ScanCodeRecord.class,
                  record -> record.getSpec().getStatus().equals(ScanStatus.init) && record.getSpec()
                      .getOriginalCode().equals(originalCode), null)
              .takeLast(1)
              .singleOrEmpty()
              .flatMap(postScanCodeRecord -> addCodeRecord(sessionKey, originalCode,
                  postScanCodeRecord.getSpec().getRespondCode(), objMetadataName, kind))
              .switchIfEmpty(
                  Mono.defer(() -> addCodeRecord(sessionKey, originalCode, getRandowNum(),
                      objMetadataName, kind)));
        })).flatMap(scanCodeRecord -> ServerResponse.ok()
            .bodyValue(PostScanCodeResult.builder()
                .code(scanCodeRecord.getSpec().getOriginalCode())
                .qrImg(qrGroup.getQrImg())
                .name(qrGroup.getQrName())
                .build()));
  }

  /**
   * Completes a scan-code check: the code in the body must equal the respond code of the record
   * named by the session cookie, and then the record's status becomes completed.
   */
  @Override
  public Mono<ServerResponse> verifyMpWord(ServerRequest request) {
    return request.bodyToMono(QrCheckRequest.class)
        .flatMap(req -> {
          HttpCookie sessionCookie = request.exchange().getRequest().getCookies()
              .getFirst("SCANCODE_SESSION_KEY");
          // With no cookie there is no record to check, so the request fails before any lookup.
          if (sessionCookie == null) {
            return ServerResponse.badRequest().bodyValue("验证码错误");
          }
          String sessionKey = sessionCookie.getValue();
          return client.fetch(ScanCodeRecord.class, sessionKey)
              .flatMap(record -> {
                ScanCodeRecord.ScanCodeRecordSpec spec = record.getSpec();
                if (spec.getRespondCode().equals(req.getCode())) {
                  spec.setStatus(ScanStatus.completed);
                  record.setSpec(spec);
                  // The success response is sent only after the update finishes, and an update
                  // error propagates instead of reporting success.
                  return client.update(record)
                      .then(ServerResponse.ok().bodyValue("success"));
                }
                return ServerResponse.badRequest().bodyValue("验证码错误");
              }).switchIfEmpty(ServerResponse.badRequest().bodyValue("验证码错误"));
        }).switchIfEmpty(ServerResponse.badRequest().bodyValue("验证码错误"));
  }

  /**
   * Checks an answer for a Post or SinglePage. The object must carry restrict_type "answer", and
   * the submitted value must equal the resolved answer exactly, case included. Each success stores
   * a new AnswerRecord under the session cookie, creating the cookie if needed, and replies
   * "success" only after the record is created. A missing object, a wrong answer or an answer that
   * cannot be resolved gives 400.
   */
  @Override
  public Mono<ServerResponse> verifyWord(ServerRequest request) {
    return request.bodyToMono(AnswerCheckRequest.class)
        .flatMap(req -> {
              if ("Post".equals(req.getKind())) {
                return client.fetch(Post.class, req.getObjMetadataName())
                    .flatMap(post -> {
                      // nullSafeAnnotations yields an empty map for objects without annotations,
                      // so a missing restrict_type just fails the type check.
                      Map<String, String> annotations = MetadataUtil.nullSafeAnnotations(post);
                      String restrictType = annotations.get(ANNOTATION_RESTRICT_TYPE);
                      // Only objects restricted by answer accept this check; any other restrict
                      // type, or none, is rejected.
                      if (!RestrictType.answer.name().equals(restrictType)) {
                        return ServerResponse.badRequest().bodyValue("Check error");
                      }
                      return resolveAnswerVal(annotations)
                          .flatMap(answerVal -> {
                            if (!answerVal.equals(req.getAnswerVal())) {
                              return ServerResponse.badRequest().bodyValue("Check error");
                            }
                            MultiValueMap<String, HttpCookie> cookies = request.exchange()
                                .getRequest()
                                .getCookies();
                            // An existing ANSWER_SESSION_KEY is reused, so several answered
                            // objects share one session id across records.
                            if (cookies.containsKey("ANSWER_SESSION_KEY")) {
                              String sessionKey = request.exchange()
                                  .getRequest().getCookies()
                                  .getFirst("ANSWER_SESSION_KEY")
                                  .getValue();
                              return createAnswerRecord(req, sessionKey, answerVal)
                                  .then(ServerResponse.ok().bodyValue("success"));
                            }
                            // First success in this browser: a new UUID session key is set as an
                            // httpOnly cookie before the record is stored.
                            String sessionKey = UUID.randomUUID().toString();
                            ResponseCookie.ResponseCookieBuilder builder =
                                ResponseCookie.from("ANSWER_SESSION_KEY", sessionKey)
                                    .path("/")
                                    .httpOnly(true);
                            request.exchange().getResponse().addCookie(builder.build());
                            return createAnswerRecord(req, sessionKey, answerVal)
                                .then(ServerResponse.ok().bodyValue("success"));
                          }
                      ).switchIfEmpty(ServerResponse.badRequest().bodyValue("Check error"));
                    }).switchIfEmpty(ServerResponse.badRequest().bodyValue("post not found"));
              }
              // Same steps as the Post branch, applied to SinglePage objects, including the "post
              // not found" text.
              if ("SinglePage".equals(req.getKind())) {
                return client.fetch(SinglePage.class, req.getObjMetadataName())
                    .flatMap(singlePage -> {
                      Map<String, String> annotations = MetadataUtil.nullSafeAnnotations(singlePage);
                      String restrictType = annotations.get(ANNOTATION_RESTRICT_TYPE);
                      if (!RestrictType.answer.name().equals(restrictType)) {
                        return ServerResponse.badRequest().bodyValue("Check error");
                      }
                      return resolveAnswerVal(annotations)
                          .flatMap(answerVal -> {
                            if (!answerVal.equals(req.getAnswerVal())) {
                              return ServerResponse.badRequest().bodyValue("Check error");
                            }
                            MultiValueMap<String, HttpCookie> cookies = request.exchange()
                                .getRequest().getCookies();
                            if (cookies.containsKey("ANSWER_SESSION_KEY")) {
                              String sessionKey = request.exchange().getRequest().getCookies()
                                  .getFirst("ANSWER_SESSION_KEY").getValue();
                              return createAnswerRecord(req, sessionKey, answerVal)
                                  .then(ServerResponse.ok().bodyValue("success"));
                            }
                            String sessionKey = UUID.randomUUID().toString();
                            ResponseCookie.ResponseCookieBuilder builder =
                                ResponseCookie.from("ANSWER_SESSION_KEY", sessionKey)
                                    .path("/").httpOnly(true);
                            request.exchange().getResponse().addCookie(builder.build());
                            return createAnswerRecord(req, sessionKey, answerVal)
                                .then(ServerResponse.ok().bodyValue("success"));
                          }
                      ).switchIfEmpty(ServerResponse.badRequest().bodyValue("Check error"));
                    }).switchIfEmpty(ServerResponse.badRequest().bodyValue("post not found"));
              }
              // Any kind other than "Post" or "SinglePage", including null, is rejected.
              return ServerResponse.badRequest().bodyValue("not support kind");
            }
        ).switchIfEmpty(ServerResponse.badRequest().bodyValue("request param error"));
  }

  /**
   * Parses XML with DOCTYPE declarations disallowed, so external entities are never resolved.
   */
  private Document parseXml(String text) throws Exception {
    SAXReader reader = new SAXReader();
    reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    return reader.read(new StringReader(text));
  }

  /**
   * Returns whether the message body carries an {@code Encrypt} element.
   */
  boolean isEncryptBody(String body) {
    try {
      Document document = parseXml(body);
      return document.getRootElement().element("Encrypt") != null;
    } catch (Exception e) {
      log.info("解析失败:", e);
      return false;
    }
  }

  /**
   * Builds the reply XML with sender and receiver swapped, encrypting it when the request was
   * encrypted.
   */
  Mono<ServerResponse> replyMessage(String content, String fromUserName, String toUserName,
      String msgType, boolean encryptFlag, WXBizMsgCrypt wxBizMsgCrypt, String nonce) {
    try {
      // CreateTime is whole seconds since the epoch, truncated by integer division; for example
      // 1234567890 ms gives "1234567".
      String now = "" + Calendar.getInstance().getTimeInMillis() / 1000;
      Document reply = DocumentHelper.createDocument();
      Element root = reply.addElement("xml");
      root.addElement("ToUserName").addCDATA(fromUserName);
      root.addElement("FromUserName").addCDATA(toUserName);
      root.addElement("CreateTime").addText(now);
      root.addElement("MsgType").addCDATA(msgType);
      root.addElement("Content").addCDATA(content);
      String xml = root.asXML();
      if (encryptFlag) {
        xml = wxBizMsgCrypt.encryptMsg(xml, "", nonce);

      }
      // Both plain and encrypted replies go out as a 200 body.
      return ServerResponse.ok().bodyValue(xml);
    } catch (Exception e) {
      // Any failure while building or encrypting the reply gives 400.
      return ServerResponse.badRequest().bodyValue("error");
    }
  }

  /**
   * Answers with the first configured keyword reply matching the content, or the default reply.
   */
  Mono<ServerResponse> toReplyRespon(PostRestrictConfig.QrGroup group, String content,
      String fromUserName, String toUserName, String msgType, boolean encryptFlag,
      WXBizMsgCrypt wxBizMsgCrypt, String nonce) {
    // With auto-reply off, an unmatched message always gets 400.
    if (group.isAutoReply()) {
      String message = group.getDefaultReply();
      if (!CollectionUtils.isEmpty(group.getReplyList())) {
        // Keys are matched as case-insensitive substrings of the content, and the first entry in
        // list order wins; for example "Hello World" matches key "world". A null content matches
        // nothing.
        PostRestrictConfig.ReplySetting setting = group.getReplyList().stream()
            .filter(r -> org.apache.commons.lang3.StringUtils.containsIgnoreCase(content, r.getKey()))
            .findFirst()
            .orElse(
                null);
        if (setting != null) {
          // A matched entry replaces the default even when its content is blank, and a blank
          // result then gives 400 instead of the default.
          message = setting.getContent();
        }
      }
      // No usable text, meaning no default and no match or a blank match, gives 400.
      if (StringUtils.hasText(message)) {
        return replyMessage(message, fromUserName, toUserName, msgType, encryptFlag, wxBizMsgCrypt,
            nonce);
      }
    }
    return ServerResponse.badRequest().bodyValue("error");
  }

  /**
   * Stores a new scan-code record named by the session key, which lets createScanCodeRecord and
   * verifyMpWord fetch it directly. It starts in init so replyMpMessage can match it, and objId
   * holds the target object's metadata name.
   */
  Mono<ScanCodeRecord> addCodeRecord(String sessionKey, String originalCode, String respondCode,
      String objMetadataName, String kind) {
    ScanCodeRecord record =
        new ScanCodeRecord();
    record.setApiVersion("post.restrict.halo.run/v1alpha1");
    record.setKind("ScanCodeRecord");
    Metadata metadata = new Metadata();
    metadata.setVersion(1L);
    metadata.setName(sessionKey);
    metadata.setCreationTimestamp(Instant.now());
    record.setMetadata(metadata);
    ScanCodeRecord.ScanCodeRecordSpec spec = new ScanCodeRecord.ScanCodeRecordSpec();
    spec.setCreateInstant(Instant.now());
    spec.setStatus(ScanStatus.init);
    spec.setOriginalCode(originalCode);
    spec.setRespondCode(respondCode);
    spec.setObjId(objMetadataName);
    spec.setKind(kind);
    record.setSpec(spec);
    return client.create(record);
  }

  /**
   * Returns a random four-digit code (1000 to 9999).
   */
  String getRandowNum() {
    Random random = new SecureRandom();
    // nextInt(9000) yields 0 to 8999, so adding 1000 gives exactly 9000 possible codes; this is
    // why createScanCodeRecord has to handle two open records sharing a code.
    int randomNum = random.nextInt(9000) + 1000;
    return Integer.toString(randomNum);
  }

  /**
   * Resolves the answer from the referenced secret if one is named, otherwise from the annotation.
   */
  Mono<String> resolveAnswerVal(Map<String, String> annotations) {
    String secretName = annotations.get(ANNOTATION_ANSWER_SECRET_NAME);
    // When a secret is named, the annotation value is never used: a missing secret, empty data or
    // a blank entry all give an empty result.
    if (StringUtils.hasText(secretName)) {
      return client.fetch(Secret.class, secretName)
          .switchIfEmpty(Mono.defer(() -> {
            log.warn("Answer secret '{}' not found", secretName);
            return Mono.empty();
          }))
          .flatMap(secret -> {
            Map<String, String> stringData = secret.getStringData();
            if (CollectionUtils.isEmpty(stringData)) {
              log.warn("Answer secret '{}' has no data", secretName);
              return Mono.empty();
            }
            String answerVal = stringData.get(ANNOTATION_ANSWER_VALUE);
            if (!StringUtils.hasText(answerVal)) {
              log.warn("Answer secret '{}' has no '{}' entry", secretName, ANNOTATION_ANSWER_VALUE);
              return Mono.empty();
            }
            return Mono.just(answerVal);
          });
    }

    // justOrEmpty covers an absent key, and the filter turns a blank value into empty, which
    // callers report as a failed check.
    return Mono.justOrEmpty(annotations.get(ANNOTATION_ANSWER_VALUE))
        .filter(StringUtils::hasText);
  }

  /**
   * Each call creates a new record whose name the server generates from the "answer-record-"
   * prefix, so repeated correct answers add records instead of replacing one. The record holds the
   * session id, the accepted answer and the target object.
   */
  Mono<AnswerRecord> createAnswerRecord(AnswerCheckRequest req, String sessionKey,
      String answerVal) {
    AnswerRecord answerRecord = new AnswerRecord();
    Metadata metadata = new Metadata();
    metadata.setVersion(1L);
    metadata.setGenerateName("answer-record-");
    answerRecord.setMetadata(metadata);
    answerRecord.setKind("AnswerRecord");
    answerRecord.setApiVersion("post.restrict.halo.run/v1alpha1");
    AnswerRecord.RecordSpec spec = new AnswerRecord.RecordSpec();
    spec.setSessionId(sessionKey);
    spec.setAnswerVal(answerVal);
    spec.setCreateInstant(Instant.now());
    spec.setObjId(req.getObjMetadataName());
    spec.setKind(req.getKind());
    answerRecord.setSpec(spec);
    return client.create(answerRecord);
  }
}

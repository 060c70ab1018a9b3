/*
 * Declares reactive create, read, update and delete for PayProviderSetting extensions, a paged
 * console search, and a list of enabled providers for paying users.
 */
package run.halo.post.resrict.read.starter.service;

import java.util.List;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ListResult;
import run.halo.post.resrict.read.starter.endpoint.console.PayProviderSettingConsoleEndpoint;
import run.halo.post.resrict.read.starter.entity.response.PayProviderResponse;
import run.halo.post.resrict.read.starter.extension.PayProviderSetting;

public interface PayProviderSettingService {

    Mono<ListResult<PayProviderSetting>> search(PayProviderSettingConsoleEndpoint.PayProviderSettingQuery query);

    Mono<PayProviderSetting> get(String name);

    Mono<PayProviderSetting> create(PayProviderSetting setting);

    /**
     * The console tests expect create and update to refuse a setting whose provider type another
     * setting already holds.
     */
    Mono<PayProviderSetting> update(PayProviderSetting setting);

    Mono<PayProviderSetting> delete(String name);

    /**
     * The enabled providers a user may pay with.
     */
    Mono<List<PayProviderResponse>> list();
}

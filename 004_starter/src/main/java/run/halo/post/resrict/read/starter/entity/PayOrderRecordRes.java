package run.halo.post.resrict.read.starter.entity;

import lombok.Builder;
import lombok.Data;

import run.halo.app.core.extension.User;
import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.content.SinglePage;
import run.halo.post.resrict.read.starter.extension.PayOrderRecord;

/**
 * A pay order with its owner and the post or single page it unlocks.
 */
@Data
@Builder
public class PayOrderRecordRes {
    private User user;
    private PayOrderRecord record;
    private Post post;
    private SinglePage singlePage;
}

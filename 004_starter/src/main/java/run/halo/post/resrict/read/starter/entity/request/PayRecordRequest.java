package run.halo.post.resrict.read.starter.entity.request;

import lombok.Data;

/**
 * Asks for a pay order on one object: kind is Post or SinglePage, oid its metadata name.
 */
@Data
public class PayRecordRequest {
    private String kind;
    private String oid;
}

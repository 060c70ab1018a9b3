/*
 * Flattens a snapshot into its name, its creation time and the spec fields that a listing shows,
 * leaving the content out.
 */
package run.halo.doc.model;

import java.time.Instant;
import java.util.Set;

import lombok.Data;

import run.halo.app.core.extension.content.Snapshot;

/**
 * One snapshot of a doc as listed, without its content.
 */
@Data
public class ListedSnapshotDto {

    private String name;

    private Instant creationTimestamp;

    private String parentSnapshotName;

    private String owner;

    private Set<String> contributors;

    private Instant lastModifyTime;

    private String rawType;

    /**
     * Reads the snapshot's metadata and spec without null checks, so a snapshot lacking either
     * fails with a NullPointerException.
     */
    public static ListedSnapshotDto from(Snapshot snapshot) {
        var dto = new ListedSnapshotDto();
        dto.setName(snapshot.getMetadata().getName());
        dto.setCreationTimestamp(snapshot.getMetadata().getCreationTimestamp());
        var spec = snapshot.getSpec();
        dto.setParentSnapshotName(spec.getParentSnapshotName());
        dto.setOwner(spec.getOwner());
        dto.setContributors(spec.getContributors());
        dto.setLastModifyTime(spec.getLastModifyTime());
        dto.setRawType(spec.getRawType());
        return dto;
    }
}
